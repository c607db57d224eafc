/*
 * Gives short haptic feedback through the shared Haptics instance whenever the checked button in
 * the radio group changes, whichever button is chosen.
 */
package at.ac.valvorix.diabcare.gui;

import android.widget.RadioGroup;

import app.haptics.Haptics;

class WellbeingCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

  final WellbeingActivity wellbeingActivity;

  WellbeingCheckedChangeListener(WellbeingActivity wellbeingActivity) {
    this.wellbeingActivity = wellbeingActivity;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    Haptics.getInstance(wellbeingActivity).vibrateShort();
  }

}

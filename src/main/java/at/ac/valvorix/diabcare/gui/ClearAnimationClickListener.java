/*
 * Stops any animation running on the clicked view, which then draws in its normal state.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

class ClearAnimationClickListener implements View.OnClickListener {
  final MainActivity.ActivityCallbackHolder owner;
  ClearAnimationClickListener(
      MainActivity.ActivityCallbackHolder owner) {
    this.owner = owner;
  }
  @Override
  public void onClick(View v) {
    v.clearAnimation();
  }
}

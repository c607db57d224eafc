/*
 * Turns the about dialog's analytics checkbox into the PiwikAnalytics opt-out setting whenever its
 * checked state changes.
 */
package at.ac.valvorix.commons.droid.gui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

/**
 * Listener for the analytics checkbox of the about dialog.
 *
 * @see at.ac.valvorix.commons.droid.gui.GuiUtil.AboutDlg
 */
class AnalyticsCheckListener implements CompoundButton.OnCheckedChangeListener {

    final GuiUtil.AboutDlg dialog;

    final CheckBox checkBox;

    AnalyticsCheckListener(GuiUtil.AboutDlg dialog, CheckBox checkBox) {
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GuiUtil.LOG.debug("Checkbox Analytics Checked: " + checkBox.isChecked());
        // Opt-out is the inverse of the box: checked keeps tracking on and unchecked opts out. The
        // state is read from the stored checkbox, not from the isChecked argument.
        PiwikAnalytics.setOptOut(!checkBox.isChecked());
    }
}

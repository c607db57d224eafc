/*
 * Copies the checkbox state into the ErrorDlg's fullReadRequested field on every change, so the
 * field follows the latest toggle.
 */
package at.ac.valvorix.blereader.ble;

import android.widget.CompoundButton;

class ErrorDialogCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ErrorDlg dialog;

    ErrorDialogCheckListener(ErrorDlg dlg){
        this.dialog = dlg;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ErrorDlg.LOG.debug("CompleteReadOnNext.onCheckedChanged: " + isChecked);
        this.dialog.fullReadRequested = isChecked;
    }
}

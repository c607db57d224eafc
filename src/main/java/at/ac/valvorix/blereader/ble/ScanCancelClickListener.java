/*
 * Handles the scanner dialog's cancel button by setting result code 201 on the dialog before
 * dismissing it.
 */
package at.ac.valvorix.blereader.ble;

import android.view.View;

class ScanCancelClickListener implements View.OnClickListener {
    final BleScannerDlg dialog;

    ScanCancelClickListener(BleScannerDlg dlg){
        this.dialog = dlg;
    }

    @Override
    public void onClick(View v) {
        BleScannerDlg.LOG.debug("User cancelled scanning for device");
        dialog.resultCode = 201;
        dialog.dismiss();
    }
}

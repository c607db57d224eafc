/*
 * Click handler for the cancel button of BluetoothScannerDlg. It marks the dismissal as a user
 * cancel, so onDismiss shows neither the not-found dialog nor the success toast.
 */
package at.ac.valvorix.commons.bluetooth;

import android.view.View;

class CancelClickListener implements android.view.View.OnClickListener {
    final BluetoothScannerDlg dialog;
    CancelClickListener(BluetoothScannerDlg dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        BluetoothScannerDlg.LOG.debug("User cancelled scanning for device");
        // 1 = cancelled by the user
        dialog.dismissReason = 1;
        dialog.dismiss();
    }
}

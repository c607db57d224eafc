/*
 * An Android Handler that keeps the BluetoothScannerDlg passed in at construction.
 */
package at.ac.valvorix.commons.bluetooth;

import android.os.Handler;

class ScannerHandler extends Handler {

    final BluetoothScannerDlg dialog;

    ScannerHandler(BluetoothScannerDlg dlg) {
        this.dialog = dlg;
    }
}

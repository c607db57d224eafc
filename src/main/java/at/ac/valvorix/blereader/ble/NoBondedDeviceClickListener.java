/*
 * Dialog button handler for the case where no bonded device is chosen. It sends
 * SelectBondedDeviceDlg's pending Message with code 302 and sets no device object, unlike the 301
 * path.
 */
package at.ac.valvorix.blereader.ble;

import android.content.DialogInterface;

class NoBondedDeviceClickListener implements DialogInterface.OnClickListener {

    final SelectBondedDeviceDlg dialog;

    NoBondedDeviceClickListener(SelectBondedDeviceDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        SelectBondedDeviceDlg.LOG.debug("No already bonded device selected");
        dialog.pendingMessage.what = 302;
        dialog.pendingMessage.sendToTarget();
    }

}

/*
 * Handles a tap on a bonded-device list entry. It sends the dialog's pending Message with code 301
 * and the tapped BluetoothDevice, then dismisses the dialog.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class BondedDeviceClickListener implements AdapterView.OnItemClickListener {

    final SelectBondedDeviceDlg dialog;

    final BluetoothDevice[] devices;

    /**
     * position indexes devices directly, so the list must show the devices in this array's order.
     */
    BondedDeviceClickListener(SelectBondedDeviceDlg dialog, BluetoothDevice[] devices) {
        this.dialog = dialog;
        this.devices = devices;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        SelectBondedDeviceDlg.LOG.debug("Selected already bonded device: " + position);
        dialog.pendingMessage.what = 301;
        dialog.pendingMessage.obj = devices[position];
        dialog.pendingMessage.sendToTarget();
        dialog.getDialog().dismiss();
    }

}

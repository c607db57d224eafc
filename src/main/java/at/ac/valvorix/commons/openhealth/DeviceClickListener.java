/*
 * Handles a pick in the device selection dialog by looking up the chosen Bluetooth device and
 * writing its address into the dialog's selectedAddress field. The names array and the devices
 * list must be in the same order, since one click index reads both.
 */
package at.ac.valvorix.commons.openhealth;

import static at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.logger;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.DeviceSelectionDialog;

import java.util.ArrayList;

/**
 * Gets called when an element of the DeviceSelectionDialog is selected.
 */
class DeviceClickListener implements DialogInterface.OnClickListener {

    final DeviceSelectionDialog dialog;
    final String[] names;
    /**
     * Raw list whose elements are cast to BluetoothDevice when an entry is picked.
     */
    final ArrayList devices;

    DeviceClickListener(DeviceSelectionDialog dialog, String[] names, ArrayList devices) {
        this.dialog = dialog;
        this.names = names;
        this.devices = devices;
    }

    /**
     * Stores the address of the selected device in the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        logger.debug("Entry selected: " + which);
        logger.debug("Name:" + names[which]);
        logger.debug("Adress: " + ((BluetoothDevice) devices.get(which)).getAddress());
        // which is the clicked list position, so 2 picks the third device; an index past the end
        // of either collection throws.
        this.dialog.selectedAddress = ((BluetoothDevice) devices.get(which)).getAddress();
    }
}

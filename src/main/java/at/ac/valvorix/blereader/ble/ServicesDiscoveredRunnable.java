/*
 * Handles the result of GATT service discovery. It first dismisses the reader's connection dialog.
 * On success it refreshes the device type, creates a fresh single-thread worker and installs a
 * callback proxy chosen from the discovered services. Failed discovery or an unsupported set of
 * services shows the UNKNOWN error dialog and disconnects. The disconnect branch of
 * ConnectionStateRunnable shuts down the worker of reader.gattCallback.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;

import at.ac.valvorix.blereader.ble.gatt.S_0000fed0_494c_4f47_4943_544543480000;
import at.ac.valvorix.blereader.ble.gatt.S_00001810_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.GattUtil;
import at.ac.valvorix.blereader.ble.gatt.S_00001808_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.S_00001901_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.S_0000181d_0000_1000_8000_00805f9b34fb;

import java.util.concurrent.Executors;

class ServicesDiscoveredRunnable implements Runnable {
    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final int status;

    final AsyncTaskBleReader.GattOperationCallback callback;

    ServicesDiscoveredRunnable(AsyncTaskBleReader.GattOperationCallback owner, int status, BluetoothGatt gatt, AsyncTaskBleReader.GattOperationCallback callback) {
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public void run() {

        try {
            // An IllegalStateException from dismissing is only logged, so discovery handling still
            // goes on.
            owner.reader.dialog.dismiss();
        } catch (IllegalStateException ise) {
            AsyncTaskBleReader.LOG.warn("Couldn't dismiss connection dialog: " + ise);
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            owner.reader.updateDeviceTypeFromDevice(gatt.getDevice());
            // A new worker executor is created for each successful discovery, before any proxy is
            // installed.
            owner.worker = Executors.newSingleThreadExecutor();

            // Services are checked in a fixed order and the first supported service UUID found
            // decides the proxy, so a device exposing several of them gets the one listed
            // earliest. Each proxy is built from the callback and the reader's activity and
            // installed together with the GATT.
            if (GattUtil.containsServiceUUID(gatt.getServices(), S_00001808_0000_1000_8000_00805f9b34fb.UUID)) {

                AsyncTaskBleReader.LOG.debug("onServicesDiscovered: Glucose available - will try to retrieve all readings");

                owner.setCallbackProxy(S_00001808_0000_1000_8000_00805f9b34fb.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), S_00001901_0000_1000_8000_00805f9b34fb.UUID)) {
                AsyncTaskBleReader.LOG.debug("onServicesDiscovered: Wahoo available - will connect weight scale");
                owner.setCallbackProxy(S_00001901_0000_1000_8000_00805f9b34fb.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), S_0000181d_0000_1000_8000_00805f9b34fb.UUID)) {
                AsyncTaskBleReader.LOG.debug("onServicesDiscovered: X73 weight scale");
                owner.setCallbackProxy(S_0000181d_0000_1000_8000_00805f9b34fb.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), S_00001810_0000_1000_8000_00805f9b34fb.UUID)) {
                AsyncTaskBleReader.LOG.debug("onServicesDiscovered: X73 blood pressure monitor");
                owner.setCallbackProxy(S_00001810_0000_1000_8000_00805f9b34fb.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), S_0000fed0_494c_4f47_4943_544543480000.UUID)) {
                AsyncTaskBleReader.LOG.debug("onServicesDiscovered: Beurer AS80");
                owner.setCallbackProxy(S_0000fed0_494c_4f47_4943_544543480000.create(callback, owner.reader.activityRef.get()), gatt);
            } else {
                AsyncTaskBleReader.LOG.warn("Unsupported device");
                owner.reader.showErrorDialog(ErrorDlg.DialogType.UNKNOWN);
                // Only disconnect is called here; the GATT is not closed in this class.
                gatt.disconnect();

            }
        } else {
            AsyncTaskBleReader.LOG.error("onServicesDiscovered: Didn't successfully discover services - won't be able to connect the device");
            owner.reader.showErrorDialog(ErrorDlg.DialogType.UNKNOWN);
            gatt.disconnect();
        }
    }
}

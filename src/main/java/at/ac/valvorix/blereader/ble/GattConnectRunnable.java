/*
 * Starts a GATT connection for one device. It creates a new operation callback bound to reader,
 * stores both the callback and the returned GATT handle on owner, and records an analytics event.
 * On API level 23 and above the LE transport is requested explicitly; older levels use the
 * three-argument connectGatt. connectGatt returns before the link is up, so connection results
 * arrive later through the stored callback.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

class GattConnectRunnable implements Runnable {

    final AsyncTaskBleReader owner;

    final AsyncTaskBleReader reader;
    final BluetoothDevice device;
    final boolean autoConnect;

    GattConnectRunnable(AsyncTaskBleReader owner, AsyncTaskBleReader reader, BluetoothDevice device, boolean autoConnect) {
        this.owner = owner;
        this.reader = reader;
        this.device = device;
        this.autoConnect = autoConnect;
    }

    @Override
    public void run() {

        owner.gattCallback = new AsyncTaskBleReader.GattOperationCallback(reader);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AsyncTaskBleReader.LOG.debug("Requesting GATT connection (LE) for device: " + device + ", name: " + device.getName());
            owner.gatt = device.connectGatt(owner.activityRef.get(), autoConnect, owner.gattCallback,
                    BluetoothDevice.TRANSPORT_LE);

        } else {
            AsyncTaskBleReader.LOG.debug("Requesting GATT connection for device: " + device + ", name: " + device.getName());
            owner.gatt = device.connectGatt(owner.activityRef.get(), autoConnect, owner.gattCallback);
        }
        AsyncTaskBleReader.LOG.debug("Gatt connection triggered: " + owner.gatt + " for device: " + device + ", name: " + device.getName());

        owner.analytics.sendEvent("BleReader", "gatt", "gatt_connect", null);
	}
}

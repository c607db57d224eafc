package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;

import at.ac.valvorix.blereader.ble.gatt.BeurerAs80ActivityReader;
import at.ac.valvorix.blereader.ble.gatt.BloodPressureReader;
import at.ac.valvorix.blereader.ble.gatt.GattUtil;
import at.ac.valvorix.blereader.ble.gatt.GlucoseReader;
import at.ac.valvorix.blereader.ble.gatt.WahooWeightReader;
import at.ac.valvorix.blereader.ble.gatt.WeightScaleReader;

import java.util.concurrent.Executors;

/**
 * Chooses a device reader from the discovered services, or disconnects when none matches or
 * discovery failed.
 */
class ServicesDiscoveredRunnable implements Runnable {
    final AsyncBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final int status;

    final AsyncBleReader.GattOperationCallback callback;

    ServicesDiscoveredRunnable(AsyncBleReader.GattOperationCallback owner, int status, BluetoothGatt gatt, AsyncBleReader.GattOperationCallback callback) {
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public void run() {

        try {
            // The connection dialog is dismissed whatever the outcome; a dismiss that is no longer
            // allowed is only logged.
            owner.reader.dialog.dismiss();
        } catch (IllegalStateException ise) {
            AsyncBleReader.LOG.warn("Couldn't dismiss connection dialog: " + ise);
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            owner.reader.updateDeviceTypeFromDevice(gatt.getDevice());
            // A new single-thread worker for each successful discovery; the disconnect handling
            // shuts it down.
            owner.worker = Executors.newSingleThreadExecutor();

            // The order of checks decides which reader is chosen: a device with both Glucose and
            // WeightScale services gets the glucose reader.
            if (GattUtil.containsServiceUUID(gatt.getServices(), GlucoseReader.UUID)) {

                AsyncBleReader.LOG.debug("onServicesDiscovered: Glucose available - will try to retrieve all readings");

                owner.setCallbackProxy(GlucoseReader.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), WahooWeightReader.UUID)) {
                AsyncBleReader.LOG.debug("onServicesDiscovered: Wahoo available - will connect weight scale");
                owner.setCallbackProxy(WahooWeightReader.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), WeightScaleReader.UUID)) {
                AsyncBleReader.LOG.debug("onServicesDiscovered: X73 weight scale");
                owner.setCallbackProxy(WeightScaleReader.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), BloodPressureReader.UUID)) {
                AsyncBleReader.LOG.debug("onServicesDiscovered: X73 blood pressure monitor");
                owner.setCallbackProxy(BloodPressureReader.create(callback, owner.reader.activityRef.get()), gatt);
            } else if(GattUtil.containsServiceUUID(gatt.getServices(), BeurerAs80ActivityReader.UUID)) {
                AsyncBleReader.LOG.debug("onServicesDiscovered: Beurer AS80");
                owner.setCallbackProxy(BeurerAs80ActivityReader.create(callback, owner.reader.activityRef.get()), gatt);
            } else {
                AsyncBleReader.LOG.warn("Unsupported device");
                owner.reader.showErrorDialog(ErrorDlg.DialogType.UNKNOWN);
                // Disconnecting leads to a disconnected state callback, where the rest of the
                // cleanup happens.
                gatt.disconnect();

            }
        } else {
            AsyncBleReader.LOG.error("onServicesDiscovered: Didn't successfully discover services - won't be able to connect the device");
            owner.reader.showErrorDialog(ErrorDlg.DialogType.UNKNOWN);
            gatt.disconnect();
        }
    }
}

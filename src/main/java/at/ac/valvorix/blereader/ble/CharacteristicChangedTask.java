package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

/**
 * Forwards one characteristic notification to the proxy, then clears the owner's in-progress flag.
 */
class CharacteristicChangedTask implements Runnable {

    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;

    CharacteristicChangedTask(AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ){
        this.owner = owner;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug("onCharacteristicChanged: " + this.gatt + " characteristic: " + GattUtil.getHumanReadable( this.characteristic.getUuid() ) );

        this.owner.callbackProxy.onCharacteristicChanged(this.gatt, this.characteristic);
        // This runs even though a notification has no status, so any notification arriving clears
        // the flag.
        this.owner.setOperationInProgress(false);
    }

}

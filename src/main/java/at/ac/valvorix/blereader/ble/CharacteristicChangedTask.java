package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

/**
 * Forwards one characteristic notification to the proxy, then moves the owner's operations on
 * unless one is in progress.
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
        // A notification completes no operation, so one that is still pending keeps the flag.
        this.owner.processNextOperation();
    }

}

/*
 * Delivers one characteristic-write result. It logs the characteristic and status, forwards them
 * to the owner's callbackProxy, and then clears the owner's operation-in-progress flag.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

class CharacteristicWriteTask implements Runnable {
    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final int status;

    CharacteristicWriteTask( AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ){
        this.owner = owner;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug( "onCharacteristicWrite: " + this.gatt
                + " characteristic: " + GattUtil.getHumanReadable( this.characteristic.getUuid() )
                + " status: " + GattUtil.getStatusHuman(this.status));
        this.owner.callbackProxy.onCharacteristicWrite(this.gatt, this.characteristic, this.status);
        // Cleared only after the proxy returns, so the write still counts as in progress while the
        // proxy reacts to it.
        this.owner.setOperationInProgress( false );
    }

}

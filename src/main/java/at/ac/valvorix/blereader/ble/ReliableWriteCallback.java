/*
 * Delivers a finished reliable write. It logs the status, passes gatt and status to the owner's
 * callbackProxy, and only after that call returns clears the owner's operation-in-progress flag.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

class ReliableWriteCallback implements Runnable {

    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final int status;

    ReliableWriteCallback( AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, int status ){
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug( "onReliableWriteCompleted: " + this.gatt + " status: " + GattUtil.getStatusHuman( this.status) );
        this.owner.callbackProxy.onReliableWriteCompleted(this.gatt, this.status);
        this.owner.setOperationInProgress( false );
    }

}

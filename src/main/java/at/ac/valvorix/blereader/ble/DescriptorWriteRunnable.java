/*
 * Carries one descriptor-write result. run logs it by the GATT's hash code, forwards GATT,
 * descriptor and status to the owner's callback proxy, and only afterwards clears the owner's
 * operation-in-progress flag, so the flag stays set while the proxy handles the write.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

class DescriptorWriteRunnable implements Runnable {
    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final BluetoothGattDescriptor descriptor;
    final int status;

    DescriptorWriteRunnable(AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.owner = owner;
        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: " + GattUtil.getHumanReadable(descriptor
                .getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        owner.callbackProxy.onDescriptorWrite(gatt, descriptor, status);
        owner.setOperationInProgress(false);
    }
}

/*
 * Carries one descriptor-read result. run logs it, forwards the GATT, descriptor and status to the
 * owner's callback proxy, and only then clears the owner's operation-in-progress flag, so the flag
 * stays set while the proxy handles the result.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

class DescriptorReadRunnable implements Runnable {

    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final BluetoothGattDescriptor descriptor;
    final int status;

    DescriptorReadRunnable(AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        this.owner = owner;
        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug("onDescriptorRead: " + gatt + " descriptor: " + GattUtil.getHumanReadable(descriptor
                .getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        owner.callbackProxy.onDescriptorRead(gatt, descriptor, status);
        owner.setOperationInProgress(false);
    }
}

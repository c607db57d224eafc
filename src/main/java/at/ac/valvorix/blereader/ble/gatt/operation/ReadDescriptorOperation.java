/*
 * Reads the Client Characteristic Configuration descriptor (0x2902) of one characteristic. That
 * descriptor holds the device's current notification or indication setting. The characteristic and
 * descriptor are resolved afresh through the connection. The value arrives later through the
 * descriptor-read callback.
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadDescriptorOperation implements GattOperation {
    private static final Logger LOG = LoggerFactory.getLogger(ReadDescriptorOperation.class);

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final String sRepresentation;

    /**
     * The characteristic must already belong to a service, since its service UUID feeds the label.
     */
    public ReadDescriptorOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        sRepresentation = String.format("Read client config descriptor from %s @ %s (Gatt %s)",
                GattUtil.getHumanReadable(mCharacteristic.getUuid()),
                GattUtil.getHumanReadable(mCharacteristic.getService().getUuid()),
                mGatt.hashCode());
    }

    @Override
    public void perform() {
        LOG.debug("perform: ReadCharacteristicOperation: " + this);
        BluetoothGattService service = mGatt.getService(mCharacteristic.getService().getUuid());
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(mCharacteristic.getUuid()) : null;
        // When the service or characteristic is absent on this connection, the operation logs a
        // warning and ends without a request.
        if (characteristic == null) {
            LOG.warn("Characteristic not found: " + this);
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // A characteristic without the 0x2902 descriptor cannot carry notification settings, so
        // the operation stops here with a warning.
        if (descriptor == null) {
            LOG.warn("Client config descriptor not found: " + this);
            return;
        }
        boolean initiated = mGatt.readDescriptor(descriptor);
        // Unlike the characteristic read, a failed start is only logged. No exception is thrown
        // here.
        if (!initiated) {
            LOG.warn("Couldn't initiate read descriptor operation - closing GATT");
        }
    }

    @Override
    public String toString() {
        return sRepresentation;
    }

    @Override
    public boolean isCallbackOperation() {
        // True: the descriptor value comes back through the GATT callback.
        return true;
    }
}

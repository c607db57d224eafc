/*
 * Starts a read of one characteristic. The characteristic is resolved again through the connection
 * by its service and characteristic UUIDs, and its READ property is checked first. The value
 * itself arrives later via the GATT read callback, which is why the operation reports itself as a
 * callback operation.
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadCharacteristicOperation implements GattOperation {
    private static final Logger LOG = LoggerFactory.getLogger(ReadCharacteristicOperation.class);

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final String sRepresentation;

    /**
     * The characteristic must already belong to a service, because the label uses its service
     * UUID.
     */
    public ReadCharacteristicOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        sRepresentation = String.format("Read Characteristic %s @ %s (Gatt %s)",
                GattUtil.getHumanReadable(mCharacteristic.getUuid()),
                GattUtil.getHumanReadable(mCharacteristic.getService().getUuid()),
                mGatt.hashCode());
    }

    @Override
    public void perform() {
        LOG.debug("perform: ReadCharacteristicOperation: " + this);
        BluetoothGattService service = mGatt.getService(mCharacteristic.getService().getUuid());
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(mCharacteristic.getUuid()) : null;

        // A missing characteristic, or one without PROPERTY_READ (0x02), only logs a warning. No
        // request is sent and nothing is thrown. For example, properties 0x10 (NOTIFY only) take
        // this branch.
        if (characteristic == null || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0))
            LOG.warn("perform: Read not permitted for " + (characteristic != null ? characteristic.getUuid() : "NULL"));
        else {
            boolean initiated = mGatt.readCharacteristic(characteristic);
            LOG.debug("ReadCharacteristic initiated: " + initiated);
            // A false return means the stack did not queue the read, which is turned into a
            // GattOperationException.
            if (!initiated) {
                LOG.warn("Couldn't initiate read operation");
                throw new GattOperationException(mGatt, "Couldn't read " + sRepresentation);
            }
        }
    }

    @Override
    public String toString() {
        return sRepresentation;
    }

    @Override
    public boolean isCallbackOperation() {
        // True: the read result is delivered asynchronously through the GATT callback.
        return true;
    }
}

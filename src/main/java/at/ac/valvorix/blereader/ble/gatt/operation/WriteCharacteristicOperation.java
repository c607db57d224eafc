/*
 * Writes a payload to one characteristic using write-with-response. The operation resolves the
 * characteristic through the connection, clears its stored value, checks the WRITE property and
 * then starts the write. The device's confirmation arrives through the write callback. A write the
 * stack refuses to start is raised as a GattOperationException.
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

import app.codec.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteCharacteristicOperation implements GattOperation {
    private static final Logger LOG = LoggerFactory.getLogger(WriteCharacteristicOperation.class);

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final byte[] mPayload;
    private final String sRepresentation;

    /**
     * The payload array is kept by reference, so changing it before perform() changes what is
     * sent. It is also rendered as hex in the label.
     */
    public WriteCharacteristicOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] payload) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        mPayload = payload;
        sRepresentation = String.format("Write Characteristic %s @ %s (Gatt %s): %s",
                GattUtil.getHumanReadable(mCharacteristic.getUuid()),
                GattUtil.getHumanReadable(mCharacteristic.getService().getUuid()),
                mGatt.hashCode(),
                HexUtil.toHex(payload));
    }

    @Override
    public void perform() {
        LOG.debug("perform: WriteCharacteristicOperation: " + this);
        BluetoothGattService service = mGatt.getService(mCharacteristic.getService().getUuid());
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(mCharacteristic.getUuid()) : null;
        // The cached value is cleared before the permission check. A characteristic that fails the
        // check is therefore left with an empty value.
        if (characteristic != null)
            characteristic.setValue("");

        // Only PROPERTY_WRITE (0x08) is accepted. For example, a characteristic with just
        // WRITE_NO_RESPONSE (0x04) is rejected here with a warning.
        if (characteristic == null || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0))
            LOG.warn("perform: Write not permitted for " + (characteristic != null ? characteristic.getUuid() : "NULL"));
        else {
            // The default write type asks the device for a response, which matches this being a
            // callback operation.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(mPayload);
            boolean initiated = mGatt.writeCharacteristic(characteristic);
            LOG.debug("WriteCharacteristic initiated: " + initiated);
            // A false return means the write was not queued, and it is raised with the connection
            // attached.
            if (!initiated) {
                throw new GattOperationException(mGatt, "Couldn't write " + sRepresentation);
            }
        }
    }

    @Override
    public String toString() {
        return sRepresentation;
    }

    @Override
    public boolean isCallbackOperation() {
        // True: completion is reported through the characteristic-write callback.
        return true;
    }
}

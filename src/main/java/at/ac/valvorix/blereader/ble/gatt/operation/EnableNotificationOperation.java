/*
 * Turns notifications or indications for one characteristic on or off. It does this by writing the
 * standard Client Characteristic Configuration descriptor (0x2902). perform() resolves the
 * characteristic again through the connection, sets local notification routing, picks the
 * descriptor value and starts the descriptor write. The write's completion arrives later through
 * the GATT callback. A refused write surfaces as a GattOperationException.
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

import app.codec.HexUtil;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableNotificationOperation implements GattOperation {
    private static final Logger LOG = LoggerFactory.getLogger(EnableNotificationOperation.class);

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final boolean mEnabled;
    private final String sRepresentation;

    /**
     * The label is built eagerly. Because of that, the characteristic must already belong to a
     * service, since getService().getUuid() is dereferenced here.
     */
    public EnableNotificationOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        mEnabled = enabled;
        sRepresentation = String.format("%s notification %s @ %s (Gatt %s)",
                enabled ? "Enable" : "Disable",
                GattUtil.getHumanReadable(mCharacteristic.getUuid()),
                GattUtil.getHumanReadable(mCharacteristic.getService().getUuid()),
                mGatt.hashCode());
    }

    /**
     * The characteristic is looked up anew by service and characteristic UUID on this connection,
     * so the instance passed in only supplies the UUIDs. A missing service or characteristic logs
     * a warning and returns without throwing.
     */
    private void enableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        LOG.debug("enableCharacteristicNotification: " + this);
        final BluetoothGattService service = gatt.getService(characteristic.getService().getUuid());
        final BluetoothGattCharacteristic localCharacteristic = service != null ? service.getCharacteristic(characteristic.getUuid()) : null;
        if (localCharacteristic == null) {
            LOG.warn("enableCharacteristicNotification: characteristic not found for " + this);
            return;
        }
        // Local routing of change callbacks is set before the descriptor write, which only tells
        // the device what to send.
        gatt.setCharacteristicNotification(localCharacteristic, enabled);
        final BluetoothGattDescriptor clientConfig = localCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (enabled) {
            // Indication wins when both bits are set. For example, properties 0x30 (NOTIFY 0x10 |
            // INDICATE 0x20) yield ENABLE_INDICATION_VALUE, and 0x10 alone yields
            // ENABLE_NOTIFICATION_VALUE.
            if (((localCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                LOG.debug("enableCharacteristicNotification: We are dealing with an INDICATE property");
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                LOG.debug("enableCharacteristicNotification: We are dealing with a NOTIFY property");
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        } else {
            LOG.debug("enableCharacteristicNotification: disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // Returns only whether the write was started; the device's answer comes through the
        // descriptor-write callback.
        final boolean clientConfigWritten = gatt.writeDescriptor(clientConfig);

        LOG.debug(String.format(Locale.US, "Data to descriptor written (%b): 0x%s", clientConfigWritten, HexUtil.toHex(clientConfig.getValue())));

        // The thrown exception carries the connection so a caller can act on it.
        if (!clientConfigWritten) {
            LOG.warn("Couldn't write descriptor while handling " + this);
            throw new GattOperationException(gatt, "Couldn't write to descriptor '" + GattUtil.getHumanReadable(clientConfig.getUuid()) + "' while " + (enabled ? "enable" : "disable") + " notification for " + GattUtil.getHumanReadable(localCharacteristic.getUuid()));
        }
    }

    @Override
    public void perform() {
        LOG.debug("perform: " + this);
        enableCharacteristicNotification(mGatt, mCharacteristic, mEnabled);
    }

    @Override
    public String toString() {
        return sRepresentation;
    }

    @Override
    public boolean isCallbackOperation() {
        // True, because the descriptor write completes asynchronously.
        return true;
    }
}

package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;

/**
 * Battery Level, one unsigned byte read as a percentage. The private constructor leaves process as
 * the only way to build one.
 */
public class C_00002a19_0000_1000_8000_00805f9b34fb extends NumberAttribute {

    public static final String READABLE = "Battery level";

    private static final Logger LOG = LoggerFactory.getLogger(C_00002a19_0000_1000_8000_00805f9b34fb.class);
    public static final UUID UUID = java.util.UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private C_00002a19_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic gattCharacteristic) {
        super(gattCharacteristic, UUID);

        // The byte is read unsigned, so mResult ranges from 0 to 255 and is stored as is.
        mResult = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        mUnit = MdcDimension.MDC_DIM_PERCENT.toString();
        LOG.debug("Created battery level: " + this.toString());
    }

    /**
     * The result of a call to process is a single integer result that expresses the battery charge 
     * as a percentage of total capacity
     * 
     * @param bluetoothGattCharacteristic
     * @return
     */
    public static NumberAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a19_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

}

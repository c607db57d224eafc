/*
 * Decodes a standard Weight Measurement value into a NumberAttribute. One flag bit picks pounds or
 * kilograms along with the matching scale. A second flag bit decides whether a date-time is read
 * from offset 3. The raw weight is an unsigned 16-bit value at offset 1.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;
import at.ac.valvorix.blereader.ble.util.BitString2;

public class C_00002a9d_0000_1000_8000_00805f9b34fb
        extends NumberAttribute
{

    public static final String READABLE = "Weight Measurement";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "00002a9d-0000-1000-8000-00805f9b34fb");
    private static final Logger LOG = LoggerFactory.getLogger(C_00002a9d_0000_1000_8000_00805f9b34fb.class);


    public static NumberAttribute process(final BluetoothGattCharacteristic characteristic)
    {
        return new C_00002a9d_0000_1000_8000_00805f9b34fb(characteristic);
    }


    private C_00002a9d_0000_1000_8000_00805f9b34fb(final BluetoothGattCharacteristic characteristic)
    {
        super(characteristic, UUID);

        final BitString2 flags = getFlags(characteristic);

        if (flags.isSet(1))
        {
            LOG.debug("Weight is in lb");
            mUnit = MdcDimension.MDC_DIM_LB.toString();
            // Pounds use a step of 0.01; for example, raw 15432 gives 154.32 lb.
            mResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) / 100f;
        }
        else
        {
            LOG.debug("Weight is in kg");
            mUnit = MdcDimension.MDC_DIM_KILO_G.toString();
            // Kilograms use a step of 0.005; for example, raw 14000 gives 14000 * 5 / 1000 = 70.0
            // kg.
            mResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) * 5f / 1000f;
        }
        if (flags.isSet(2))
        {
            LOG.debug("Weight Time Stamp is available");
            mTimestamp = getDateTime(characteristic, 3);
        }
        else
        {
            LOG.debug("Weight Time Stamp is not available");
            mTimestamp = null;
        }
        // Logged last because toString needs mResult and mUnit to be set already.
        LOG.debug("Created weight measurement: "+toString());
    }

}

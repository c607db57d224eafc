/*
 * Decodes a Wahoo weight value laid out like the standard Weight Measurement. Flag bits pick the
 * unit name and whether a date-time follows at offset 3. The weight is an unsigned 16-bit value at
 * offset 1, scaled the same way for both units.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;
import at.ac.valvorix.blereader.ble.util.BitString2;

public class C_00002b01_0000_1000_8000_00805f9b34fb
        extends NumberAttribute
{

    public static final String READABLE = "*Wahoo Weight Measurement*";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "00002b01-0000-1000-8000-00805f9b34fb");
    private static final Logger LOG = LoggerFactory.getLogger(C_00002b01_0000_1000_8000_00805f9b34fb.class);


    public static NumberAttribute process(final BluetoothGattCharacteristic characteristic)
    {
        return new C_00002b01_0000_1000_8000_00805f9b34fb(characteristic);
    }


    private C_00002b01_0000_1000_8000_00805f9b34fb(final BluetoothGattCharacteristic characteristic)
    {
        super(characteristic, UUID);

        final BitString2 flags = getFlags(characteristic);

        if (flags.isSet(1))
        {
            LOG.debug("Weight is in lb");
            mUnit = MdcDimension.MDC_DIM_LB.toString();
        }
        else
        {
            LOG.debug("Weight is in kg");
            mUnit = MdcDimension.MDC_DIM_KILO_G.toString();
        }
        if (flags.isSet(2))
        {
            LOG.debug("Weight Time Stamp is available");
            parseTimeStamp(characteristic);
        }
        else
        {
            LOG.debug("Weight Time Stamp is not available");
            mTimestamp = null;
        }
        // The scale is 0.1 whatever the unit flag says, and the result is a Double; for example,
        // raw 705 gives 70.5.
        mResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) / 10D;
        // Must follow the mResult assignment, because toString reads mResult.
        LOG.debug("Created wahoo weight measurement: "+toString());
    }


    /**
     * Reads the date-time that starts right after the flags byte and the two weight bytes.
     */
    private void parseTimeStamp(final BluetoothGattCharacteristic characteristic)
    {
        mTimestamp = getDateTime(characteristic, 3);
    }

}

/*
 * Decodes the device's current activity and history counts into a keyed compound, reading fixed
 * offsets with no flags. Steps and active minutes are unsigned 16-bit values at offsets 0 and 3. A
 * one-byte count of history days sits at offset 5, and a 16-bit sleep history count at offset 6.
 * Byte 2 is not read, and no timestamp is set.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;
import app.mdc.MdcGlucoseConcentration;

public class C_0000fed2_494c_4f47_4943_544543480000
        extends CompoundNumberAttribute
{

    public static final String READABLE = "*Beurer AS80 Settings*";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "0000fed2-494c-4f47-4943-544543480000");
    private static final Logger LOG = LoggerFactory.getLogger(C_0000fed2_494c_4f47_4943_544543480000.class);


    public static CompoundNumberAttribute process(final BluetoothGattCharacteristic characteristic)
    {
        return new C_0000fed2_494c_4f47_4943_544543480000(characteristic);
    }


    private C_0000fed2_494c_4f47_4943_544543480000(final BluetoothGattCharacteristic characteristic)
    {
        super(characteristic, UUID);

        // Little-endian; for example, bytes 88 13 give 5000 steps.
        int steps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        LOG.debug(String.format(Locale.US, "Current steps: %d", steps));
        // Uses the same keys as the step history record for steps and active minutes, so both
        // compounds are read the same way by key.
        put(MdcGlucoseConcentration.MDC_HF_ACT_WALK.toString(),
                CompoundNumberAttributeEntry.create(steps, MdcDimension.MDC_DIM_X_STEP.toString()));

        int activityDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        LOG.debug(String.format(Locale.US, "Current minutes active: %d", activityDuration));
        put(MdcGlucoseConcentration.MDC_HF_ACTIVITY_TIME.toString(),
                CompoundNumberAttributeEntry.create(activityDuration, MdcDimension.MDC_DIM_MIN.toString()));

        // A single unsigned byte, so at most 255 days.
        int numHistoryDays = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
        LOG.debug(String.format(Locale.US, "Count step history (days): %d", numHistoryDays));
        put("MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_ACTIVITY_HISTORY_DAYS",
                CompoundNumberAttributeEntry.create(numHistoryDays, MdcDimension.MDC_DIM_DIMLESS.toString()));

        // This last field ends at offset 7, so the value needs eight bytes.
        int numSleepMeasurements = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
        LOG.debug(String.format(Locale.US, "Count sleep history (?): %d",
                numSleepMeasurements));
        put("MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_SLEEP_HISTORY",
                CompoundNumberAttributeEntry.create(numSleepMeasurements, MdcDimension.MDC_DIM_DIMLESS.toString()));
    }

}

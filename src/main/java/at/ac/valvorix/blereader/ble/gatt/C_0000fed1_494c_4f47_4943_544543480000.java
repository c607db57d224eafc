/*
 * Decodes one step history record into a keyed compound. The history index comes from byte 0.
 * Steps, active minutes and the daily step target follow as unsigned 16-bit values at offsets 1, 4
 * and 6. An index of 255 marks no entry, and then nothing is stored, so the compound stays empty.
 * Byte 3 is not read, and no timestamp is set here.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;
import app.mdc.MdcGlucoseConcentration;

public class C_0000fed1_494c_4f47_4943_544543480000
        extends CompoundNumberAttribute
{

    public static final String READABLE = "*Beurer AS80 Step History*";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "0000fed1-494c-4f47-4943-544543480000");
    private static final Logger LOG = LoggerFactory.getLogger(C_0000fed1_494c_4f47_4943_544543480000.class);


    public static CompoundNumberAttribute process(final BluetoothGattCharacteristic characteristic)
    {
        return new C_0000fed1_494c_4f47_4943_544543480000(characteristic);
    }


    private C_0000fed1_494c_4f47_4943_544543480000(final BluetoothGattCharacteristic characteristic)
    {
        super(characteristic, UUID);

        // Read as unsigned, so the value runs from 0 to 255; casting 255 to byte gives -1, which
        // is what the check below compares against.
        int historyIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        LOG.debug(String.format(Locale.US, "Reading historical data: %d", historyIndex));
        // An index of 0xFF marks a non existing history entry
        if ((byte)historyIndex != (byte)-1)
        {
            // The index itself is kept as a dimensionless entry next to the measured values.
            put("MDC_DEV_PROFILE_VND_BEURER_STEP_HISTORY_ENTRY",
                    CompoundNumberAttributeEntry.create(historyIndex, MdcDimension.MDC_DIM_DIMLESS.toString()));

            // Little-endian; for example, bytes 10 27 at offsets 1 and 2 give 10000 steps.
            int steps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            LOG.debug(String.format(Locale.US, "steps: %d", steps));
            put(MdcGlucoseConcentration.MDC_HF_ACT_WALK.toString(),
                    CompoundNumberAttributeEntry.create(steps, MdcDimension.MDC_DIM_X_STEP.toString()));

            // Starts at offset 4, which skips byte 3.
            int activityDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
            LOG.debug(String.format(Locale.US, "Activity duration (min): %d", activityDuration));
            put(MdcGlucoseConcentration.MDC_HF_ACTIVITY_TIME.toString(),
                    CompoundNumberAttributeEntry.create(activityDuration, MdcDimension.MDC_DIM_MIN.toString()));

            // Offsets 6 and 7 hold the last field, so the value needs at least eight bytes.
            int stepTarget = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
            LOG.debug(String.format(Locale.US, "Step target: %d", stepTarget));
            put("MDC_DEV_SPEC_PROFILE_VND_BEURER_STEP_TARGET_DAILY",
                    CompoundNumberAttributeEntry.create(stepTarget, MdcDimension.MDC_DIM_X_STEP.toString()));
        }
        else
        {
            // Reached when the index byte is 255; the compound keeps no entries, and its entry
            // list prints as [].
            LOG.error("C_0000fed1_494c_4f47_4943_544543480000: Reading a non existing historical step count data!");
        }
    }

}

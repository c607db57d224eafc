/*
 * Decodes one Blood Pressure Measurement characteristic value into named number entries during
 * construction. The process factory builds the object. The constructor reads the flag bits, stores
 * the systolic, diastolic and mean pressures from SFLOATs at bytes 1, 3 and 5, then walks a
 * running offset from byte 7 through the optional timestamp, pulse, user ID and measurement status
 * fields. Each value goes in through put under an MDC-style key, as a CompoundNumberAttributeEntry
 * holding the value and a unit string. Pressures in mmHg and pulse rates above 300 are dropped
 * with an error log, and isValid accepts only a result that holds both systolic and diastolic
 * entries.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec.HexUtil;
import app.mdc.MdcDimension;
import app.mdc.MdcGlucoseConcentration;
import at.ac.valvorix.blereader.ble.util.BitString2;

public class C_00002a35_0000_1000_8000_00805f9b34fb extends CompoundNumberAttribute {

    private static final Logger LOG = LoggerFactory.getLogger(C_00002a35_0000_1000_8000_00805f9b34fb.class);
    private static final String TAG = C_00002a35_0000_1000_8000_00805f9b34fb.class.getName();

    public static final UUID UUID = java.util.UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Bloodpressure Measurement";

    private C_00002a35_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothGattCharacteristic, UUID);

        LOG.debug("Raw BP reading: "+HexUtil.toHex(bluetoothGattCharacteristic.getValue()));

        // The flag bits are tested below with masks: 1 for the unit, 2 for the timestamp, 4 for
        // pulse, 8 for user ID and 16 for measurement status.
        BitString2 bs = this.getFlags(bluetoothGattCharacteristic);

        // add cuff pressure
        float value;
        // Mask 1 selects kPa. In this branch each pressure is multiplied by 1000 and not checked
        // against the upper limit, so 16.0 kPa is stored as 16000.0 with the kPa unit string.
        if (bs.isSet(1)) {
            LOG.debug("Unit is kPa");
            String unit = MdcDimension.MDC_DIM_KILO_PASCAL.toString();

            // The three pressures are consecutive 2-byte SFLOATs at bytes 1, 3 and 5, which is why
            // the optional fields start at byte 7.
            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1) * 1000;
            put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_SYS.toString(), CompoundNumberAttributeEntry.create(value, unit));

            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3) * 1000;
            put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_DIA.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, unit));

            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5) * 1000;
            put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_MEAN.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, unit));

        } else {
            LOG.debug("Unit is in mmHg");
            String unit = MdcDimension.MDC_DIM_MMHG.toString();

            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
            // Only mmHg values are range-checked: 120 is stored, 310 is logged and skipped. A
            // skipped systolic or diastolic value leaves its key missing, so isValid then returns
            // false.
            if (value <= C_00002a35_0000_1000_8000_00805f9b34fb.UPPER_LIMIT_SYS_DIA_MEAN_MMHG) {
                put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_SYS.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, unit));
            } else {
                LOG.error("Systolic pressure is too high to be sane - ignoring: " + value);
            }

            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
            if (value <= C_00002a35_0000_1000_8000_00805f9b34fb.UPPER_LIMIT_SYS_DIA_MEAN_MMHG) {
                put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_DIA.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, unit));
            } else {
                LOG.error("Diastolic pressure is too high to be sane - ignoring: " + value);
            }

            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
            if (value <= C_00002a35_0000_1000_8000_00805f9b34fb.UPPER_LIMIT_SYS_DIA_MEAN_MMHG) {
                put(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_MEAN.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, unit));
            } else {
                LOG.error("Mean pressure is too high to be sane - ignoring: " + value);
            }
        }

        // add optional timestamp
        int offset = 7;
        // The timestamp is read by the inherited getDateTime at offset 7 and takes 7 bytes.
        // Stepping offset past it keeps the pulse field aligned, at byte 14 with a timestamp or
        // byte 7 without one.
        if (bs.isSet(2)) {
            LOG.debug("Time Stamp is available");
            this.mTimestamp = getDateTime(bluetoothGattCharacteristic, offset);
            offset += 7;
        } else {
            LOG.debug("Time Stamp is not available");
            // Explicitly cleared so a measurement without a timestamp reports null rather than any
            // earlier value.
            this.mTimestamp = null;
        }

        // add optional pulse
        if (bs.isSet(4)) {
            LOG.debug("Pulse rate is available");
            value = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            // Pulse above UPPER_LIMIT_HR is logged and left out, but offset still advances 2 bytes
            // so the following fields stay aligned.
            if (value <= C_00002a35_0000_1000_8000_00805f9b34fb.UPPER_LIMIT_HR) {
                put(MdcGlucoseConcentration.MDC_PULS_RATE_NON_INV.toString(), CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, MdcDimension.MDC_DIM_BEAT_PER_MIN.toString()));
            } else {
                LOG.error("Heart rate is too high to be sane - ignoring: " + value);
            }
            offset += 2;
        }else{
            LOG.debug("Pulse rate is not available");
        }

        // add optional user id
        if (bs.isSet(8)) {
             // The user ID is a single unsigned byte, stored as a dimensionless number entry.
             value = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            LOG.debug("UserID is available: " + value);
            put("MDC_CTXT_PRESS_BLD_NONINV_USER_ID",
                CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value, MdcDimension.MDC_DIM_DIMLESS.toString()));
            offset += 1;
        }else{
            LOG.debug("UserID is not available");
        }

        // add msmt status flags
        if (bs.isSet(16)) {
            LOG.debug("Msmt status is available");

            // Measurement status is a uint16. Each tested set bit adds a dimensionless entry under
            // its own key: masks 1, 2, 4 and 32 have named keys, and masks 64 through 32768 use
            // reserved keys.
            BitString2 msmtStatus = BitString2.of(bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset));
            LOG.debug("MsmtStatus: "+msmtStatus);

            if (msmtStatus.isSet(1)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_BODY_MOVEMENT_DETECTION",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(2)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_CUFF_FIT_DETECTION",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(4)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_IRREGULAR_PULSE_DETECTION",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(32)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_MEASUREMENT_POSITION_DETECTION",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(64)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_6",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(128)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_7",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(256)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_8",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(512)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_9",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(1024)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_10",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(2048)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_11",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(4096)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_12",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(8192)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_13",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(16384)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_14",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
            if (msmtStatus.isSet(32768)) {
                put("MDC_CTXT_PRESS_BLD_NONINV_FLAG_RESERVED_FOR_FUTURE_15",
                  CompoundNumberAttribute.CompoundNumberAttributeEntry.create(value,
                  MdcDimension.MDC_DIM_DIMLESS.toString()));
            }
        }else{
            LOG.debug("Msmt status is not available");
        }
        // Logged only after every field is processed, so the output shows the final set of
        // entries.
        LOG.debug("Created blood pressure measurement: "+this.toString());
    }

    /**
     * The only way to create an instance, because the constructor is private; decoding happens on
     * this call.
     */
    public static NumberAttribute process(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a35_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

    /**
     * Upper sanity limits: UPPER_LIMIT_HR applies to beats per minute, and
     * UPPER_LIMIT_SYS_DIA_MEAN_MMHG only to pressures read in mmHg.
     */
    private static final float UPPER_LIMIT_HR=300f;
    private static final float UPPER_LIMIT_SYS_DIA_MEAN_MMHG=300f;
    @Override
    protected boolean isValid(){
        // True only when both diastolic and systolic entries exist; the mean is not required, so a
        // result missing only the mean still passes.
        return containsKey(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_DIA.toString())
                && containsKey(MdcGlucoseConcentration.MDC_PRESS_BLD_NONINV_SYS.toString());
    }
}

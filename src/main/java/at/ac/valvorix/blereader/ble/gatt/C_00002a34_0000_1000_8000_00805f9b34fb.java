/*
 * Decodes one Glucose Measurement Context characteristic value into typed fields, all during
 * construction. The static process factory builds the object. The constructor reads the flag bits
 * through getFlags and takes the sequence number from bytes 1–2. It then walks a running offset
 * across each optional field whose flag is set, advancing the offset by that field's wire width so
 * the next field is read from the right byte, which means the flag checks must keep their order.
 * Coded bytes become nested enum constants by ordinal, with RESERVED_FOR_FUTURE_USE as the
 * fallback, and absent fields stay null, so their getters return null.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec.HexUtil;
import app.mdc.MdcDimension;
import app.mdc.MdcGlucoseContext;
import at.ac.valvorix.blereader.ble.util.BitString2;

public class C_00002a34_0000_1000_8000_00805f9b34fb  extends BaseAttribute {
    private static final Logger LOG = LoggerFactory.getLogger(C_00002a34_0000_1000_8000_00805f9b34fb.class);
    public static final UUID UUID = java.util.UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Glucose Measurement Context";

    // sequence number
    private int mSequenceNumber;

    // optionals
    private C_00002a34_0000_1000_8000_00805f9b34fb.Carbohydrate mCarbohydrate;
    /**
     * Carbohydrate amount as read from its SFLOAT, multiplied by FACTOR_CARBS_KG; null when flag
     * mask 1 is clear.
     */
    private Float mCarbsKg;
    private C_00002a34_0000_1000_8000_00805f9b34fb.Meal mMeal;
    private C_00002a34_0000_1000_8000_00805f9b34fb.Tester mTester;
    private C_00002a34_0000_1000_8000_00805f9b34fb.Health mHealth;
    private Integer mDuration;
    private Integer mIntensity;
    private C_00002a34_0000_1000_8000_00805f9b34fb.Medication mMedication;
    /**
     * Medication amount from its SFLOAT, multiplied by FACTOR_MED_VOLUME_L or FACTOR_MED_VOLUME_KG
     * depending on flag mask 32; it is always set together with mMedVolumeUnit, so the two are
     * both null or both non-null.
     */
    private Float mMedVolume;
    private MdcDimension mMedVolumeUnit;
    private Float mHb1c;

    /**
     * Scale factors applied to raw SFLOAT values before they are stored; changing them changes
     * every value the getters and toString report.
     */
    private static final int FACTOR_CARBS_KG = 1000;
    private static final int FACTOR_MED_VOLUME_KG = 1000000;
    private static final int FACTOR_MED_VOLUME_L = 1000;

    private C_00002a34_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothGattCharacteristic, UUID);

        LOG.debug("Glucose Context Reading: " + HexUtil.toHex(bluetoothGattCharacteristic.getValue())+" ID: "+ System.identityHashCode(bluetoothGattCharacteristic));

        // getFlags supplies the bits tested below with masks 1, 2, 4 and so on; the sequence
        // number is always read at bytes 1–2, so optional fields start at byte 3.
        BitString2 bs = this.getFlags(bluetoothGattCharacteristic);
        int offset;

        // index 1
        mSequenceNumber = bluetoothGattCharacteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        LOG.debug(String.format(Locale.US, "Sequence number: %d - Flags: %s", mSequenceNumber, bs.toString()));

        // index 3
        offset = 3;
        // Mask 128 means an extra flags byte comes before the optional fields; it is only logged,
        // but offset must still step past it, or every later field would be read one byte early.
        if (bs.isSet(128)) {
            LOG.debug("Extended Flags present");
            int extFlags = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            LOG.debug("Ext flags: " + extFlags);
            offset++;
        }

        /*
            | Carbohydrate ID | uint8
            | Carbohydrate kg | uint16 SFLOAT
         */
        if (bs.isSet(1)) {
            // The carbohydrate block is 3 bytes: a uint8 ID at offset followed by an SFLOAT at
            // offset+1.
            LOG.debug("Carbs present");
            // 1 step
            int carbId = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            LOG.debug("CarbId: " + carbId);
            try {
                // The ID is used directly as an ordinal, so the constant order must match the wire
                // codes. Carbohydrate has 8 constants, so IDs 1–7 map to named entries, ID 0 maps
                // to RESERVED_FOR_FUTURE_USE by position, and IDs 8–255 throw and fall back to it
                // in the catch.
                mCarbohydrate = Carbohydrate.values()[carbId];
            } catch (Exception e) {
                mCarbohydrate = Carbohydrate.RESERVED_FOR_FUTURE_USE;
            }
            offset += 1;
            // 2 step
            mCarbsKg = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            int factor = FACTOR_CARBS_KG;
            // For example, an SFLOAT of 0.06 is stored as 60.0.
            mCarbsKg=mCarbsKg*factor;
            offset += 2;
        }

        if (bs.isSet(2)) {
            LOG.debug("Meal present");
            int mealId = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            LOG.debug("Meal: " + mealId);
            try {
                // Meal has 6 constants; IDs 6 and above hit the catch and become
                // RESERVED_FOR_FUTURE_USE.
                mMeal = Meal.values()[mealId];
            } catch (Exception e) {
                mMeal = Meal.RESERVED_FOR_FUTURE_USE;
            }
            offset += 1;
        }

        if (bs.isSet(4)) {
            LOG.debug("Tester-Health Present present");
            // One byte carries two codes: getHigh selects the Tester and getLow selects the
            // Health. Each lookup has its own fallback, so an unknown tester code does not affect
            // the health value.
            Nibble th = getNibble(bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset));
            LOG.debug("Tester-Health: " + th);
            try {
                // Tester has 5 constants (ordinals 0–4), so a value of 5 or more becomes
                // RESERVED_FOR_FUTURE_USE.
                mTester = Tester.values()[th.getHigh()];
            } catch (Exception e) {
                mTester = Tester.RESERVED_FOR_FUTURE_USE;
            }
            try {
                // Health has 7 constants, so values of 7 or more fall back to
                // RESERVED_FOR_FUTURE_USE.
                mHealth = Health.values()[th.getLow()];
            } catch (Exception e) {
                mHealth = Health.RESERVED_FOR_FUTURE_USE;
            }
            offset += 1;
        }

        if (bs.isSet(8)) {
            LOG.debug("Exercise Duration And Exercise Intensity Present present");
            // sec
            mDuration = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            LOG.debug("duration: " + mDuration + " s");
            // Duration is a uint16 and intensity a uint8 right after it, so this block consumes 3
            // bytes in total.
            offset += 2;
            // %
            mIntensity = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            LOG.debug("Intensity: " + mIntensity + " %");
            offset += 1;
        }

        if (bs.isSet(16)) {
            LOG.debug("Medication ID And Medication Present present");
            // 1 step
            int medId = bluetoothGattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            try {
                // Medication has 6 constants; an ID of 6 or more becomes RESERVED_FOR_FUTURE_USE.
                // Offset is not advanced here, which is why the amount below is read at offset +
                // 1.
                mMedication = Medication.values()[medId];
            } catch (Exception e) {
                mMedication = Medication.RESERVED_FOR_FUTURE_USE;
            }
            // 2 step
            // liter if flag bit 5 is set, kg otherwise
            boolean rateIsLiter = bs.isSet(32);
            // Flag mask 32 picks both the scale factor and the unit. For example, an SFLOAT of
            // 0.002 becomes 2.0 with MDC_DIM_L, or 2000.0 with MDC_DIM_KILO_G.
            if (rateIsLiter) {
                LOG.debug("Medication liter");
                mMedVolume = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 1);
                mMedVolume = mMedVolume * FACTOR_MED_VOLUME_L;
                mMedVolumeUnit = MdcDimension.MDC_DIM_L;
            } else {
                LOG.debug("Medication kg");
                mMedVolume = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 1);
                mMedVolume = mMedVolume * FACTOR_MED_VOLUME_KG;
                mMedVolumeUnit = MdcDimension.MDC_DIM_KILO_G;
            }
            // Skips the 1-byte ID plus the 2-byte SFLOAT in a single step, since neither read
            // moved the offset.
            offset += 3;
        }

        // HbA1c is the last field, so offset is not advanced after it.
        if (bs.isSet(64)) {
            LOG.debug("HbA1c present");
            // %
            mHb1c = bluetoothGattCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            LOG.debug("hb1c: " + mHb1c + " %");
        }
    }

    /**
     * The only way to obtain an instance, because the constructor is private; decoding happens
     * immediately on this call.
     */
    public static C_00002a34_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a34_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }


    /**
     * Null when flag mask 1 is clear; RESERVED_FOR_FUTURE_USE when the wire ID is outside the
     * enum.
     */
    public C_00002a34_0000_1000_8000_00805f9b34fb.Carbohydrate getCarbohydrate() {
        return mCarbohydrate;
    }


    /**
     * Already multiplied by FACTOR_CARBS_KG; null when carbohydrate data was absent.
     */
    public Float getCarbsKg() {
        return mCarbsKg;
    }


    public Integer getDuration() {
        return mDuration;
    }


    /**
     * @return Hbalc in percent.
     */
    public Float getHb1c() {
        return mHb1c;
    }


    public C_00002a34_0000_1000_8000_00805f9b34fb.Health getHealth() {
        return mHealth;
    }


    /**
     * @return in percent.
     */
    public Integer getIntensity() {
        return mIntensity;
    }


    public C_00002a34_0000_1000_8000_00805f9b34fb.Meal getMeal() {
        return mMeal;
    }


    /**
     * Already scaled by the factor that matches getMedVolumeUnit; null when flag mask 16 is clear.
     */
    public Float getMedVolume() {
        return mMedVolume;
    }


    public MdcDimension getMedVolumeUnit() {
        return mMedVolumeUnit;
    }


    public C_00002a34_0000_1000_8000_00805f9b34fb.Medication getMedication() {
        return mMedication;
    }


    /**
     * Always set, as an unsigned 16-bit value in the range 0–65535.
     */
    public int getSequenceNumber() {
        return mSequenceNumber;
    }


    public C_00002a34_0000_1000_8000_00805f9b34fb.Tester getTester() {
        return mTester;
    }


    @Override
    public String toString() {
        // Fields are appended in a fixed order, with absent ones as empty strings and commas kept
        // after the carbohydrate, meal and tester positions. The unit is dereferenced only when
        // mMedVolume is non-null, and the constructor always sets the two together. For example,
        // sequence 5 with only the meal PREPRANDIAL gives "[5:,PREPRANDIAL,,]".
        return new StringBuilder(
            "["
        ).append(
            mSequenceNumber
        ).append(
            ":"
        ).append(
            mCarbohydrate != null ? mCarbohydrate.toString()+"," : ","
        ).append(
            mCarbsKg != null ? mCarbsKg + " kg," : ""
        ).append(
            mMeal != null ? mMeal.toString() : ""
        ).append(
            ","
        ).append(
            mDuration != null ? "Exercise: "+mDuration + " s," : ""
        ).append(
            mIntensity != null ? "@ "+mIntensity + " %," : ""
        ).append(
            mMedication != null ? mMedication.toString() : ""
        ).append(
            mMedVolume != null ? mMedVolume + mMedVolumeUnit.toString() + "," : ""
        ).append(
            mHb1c != null ? "hb1c: "+mHb1c + " %," : ""
        ).append(
            mTester != null ? mTester.toString() : ""
        ).append(
            ","
        ).append(
            mHealth != null ? mHealth.toString() : ""
        ).append(
            "]"
        ).toString();
    }


    /**
     * Ordinal position equals the wire code, so constants must not be reordered or inserted. x73
     * holds the MDC string form and is null for constants built with the no-argument constructor.
     */
    public enum Carbohydrate {
        RESERVED_FOR_FUTURE_USE,
        BREAKFAST(MdcGlucoseContext.MDC_CTXT_GLU_CARB_BREAKFAST.toString()),
        LUNCH(MdcGlucoseContext.MDC_CTXT_GLU_CARB_LUNCH.toString()),
        DINNER(MdcGlucoseContext.MDC_CTXT_GLU_CARB_DINNER.toString()),
        SNACK(MdcGlucoseContext.MDC_CTXT_GLU_CARB_SNACK.toString()),
        DRINK(MdcGlucoseContext.MDC_CTXT_GLU_CARB_DRINK.toString()),
        SUPPER(MdcGlucoseContext.MDC_CTXT_GLU_CARB_SUPPER.toString()),
        BRUNCH(MdcGlucoseContext.MDC_CTXT_GLU_CARB_BRUNCH.toString());
        private final String x73;
        Carbohydrate() {
            this(null);
        }
        /**
         * Returns null for RESERVED_FOR_FUTURE_USE, because that constant carries no MDC code.
         */
        public String asX73() {
            return x73;
        }
        Carbohydrate(String x73) {
            this.x73 = x73;
        }
    }

    /**
     * Ordinal equals the wire meal code; RESERVED_FOR_FUTURE_USE has a null x73.
     */
    public enum Meal {
        RESERVED_FOR_FUTURE_USE,
        PREPRANDIAL(MdcGlucoseContext.MDC_CTXT_GLU_MEAL_PREPRANDIAL.toString()),
        POSTPRANDIAL(MdcGlucoseContext.MDC_CTXT_GLU_MEAL_POSTPRANDIAL.toString()),
        FASTING(MdcGlucoseContext.MDC_CTXT_GLU_MEAL_FASTING.toString()),
        CASUAL(MdcGlucoseContext.MDC_CTXT_GLU_MEAL_CASUAL.toString()),
        BEDTIME(MdcGlucoseContext.MDC_CTXT_GLU_MEAL_BEDTIME.toString());
        private final String x73;
        Meal() {
            this(null);
        }
        public String asX73() {
            return x73;
        }
        Meal(String x73) {
            this.x73 = x73;
        }
    }

    /**
     * TESTER_NOT_AVAILABLE sits at ordinal 4 and, like RESERVED_FOR_FUTURE_USE, has a null x73.
     */
    public enum Tester {
        RESERVED_FOR_FUTURE_USE,
        SELF(MdcGlucoseContext.MDC_CTXT_GLU_TESTER_SELF.toString()),
        HEALTH_CARE_PROFESSIONAL(MdcGlucoseContext.MDC_CTXT_GLU_TESTER_HCP.toString()),
        LAB_TEST(MdcGlucoseContext.MDC_CTXT_GLU_TESTER_LAB.toString()),
        TESTER_NOT_AVAILABLE;
        private final String x73;
        Tester() {
            this(null);
        }
        public String asX73() {
            return x73;
        }
        Tester(String x73) {
            this.x73 = x73;
        }
    }


    /**
     * HEALTH_VALUE_NOT_AVAILABLE sits at ordinal 6 with a null x73; ordinals 1–5 carry MDC health
     * codes.
     */
    public enum Health {
        RESERVED_FOR_FUTURE_USE,
        MINOR_HEALTH_ISSUES(MdcGlucoseContext.MDC_CTXT_GLU_HEALTH_MINOR.toString()),
        MAJOR_HEALTH_ISSUES(MdcGlucoseContext.MDC_CTXT_GLU_HEALTH_MAJOR.toString()),
        DURING_MENSES(MdcGlucoseContext.MDC_CTXT_GLU_HEALTH_MENSES.toString()),
        UNDER_STRESS(MdcGlucoseContext.MDC_CTXT_GLU_HEALTH_STRESS.toString()),
        NO_HEALTH_ISUES(MdcGlucoseContext.MDC_CTXT_GLU_HEALTH_NONE.toString()),
        HEALTH_VALUE_NOT_AVAILABLE;
        private final String x73;
        Health() {
            this(null);
        }
        public String asX73() {
            return x73;
        }
        Health(String x73) {
            this.x73 = x73;
        }
    }

    /**
     * Ordinal equals the wire medication ID; only RESERVED_FOR_FUTURE_USE has a null x73.
     */
    public enum Medication {
        RESERVED_FOR_FUTURE_USE,
        RAPID_ACTING_INSULIN(MdcGlucoseContext.MDC_CTXT_MEDICATION_RAPIDACTING.toString()),
        SHORT_ACTING_INSULIN(MdcGlucoseContext.MDC_CTXT_MEDICATION_SHORTACTING.toString()),
        INTERMEDIATE_ACTING_INSULIN(MdcGlucoseContext.MDC_CTXT_MEDICATION_INTERMEDIATEACTING.toString()),
        LONG_ACTING_INSULIN(MdcGlucoseContext.MDC_CTXT_MEDICATION_LONGACTING.toString()),
        PRE_MIXED_INSULIN(MdcGlucoseContext.MDC_CTXT_MEDICATION_PREMIX.toString());
        private final String x73;
        Medication() {
            this(null);
        }
        public String asX73() {
            return x73;
        }
        Medication(String x73) {
            this.x73 = x73;
        }
    }
}

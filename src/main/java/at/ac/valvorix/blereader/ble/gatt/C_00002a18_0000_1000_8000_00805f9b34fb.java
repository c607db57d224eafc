package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec.HexUtil;
import app.mdc.MdcDimension;
import app.mdc.MdcGlucoseConcentration;
import app.mdc.MdcGlucoseContext;
import at.ac.valvorix.blereader.ble.util.BitString2;

/**
 * One Glucose Measurement notification decoded in the constructor. Fields are read at running
 * offsets, so the order of the steps below is fixed: flags byte 0, sequence number at 1, base time
 * at 3, then the optional fields.
 */
public class C_00002a18_0000_1000_8000_00805f9b34fb extends NumberAttribute {

    public static final String READABLE = "Glucose Reading";

    private static final Logger LOG = LoggerFactory.getLogger(C_00002a18_0000_1000_8000_00805f9b34fb.class);
    public static final UUID UUID = java.util.UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    private static final int MOLE_PER_L_IN_MILLI_MOLE_PER_L = 1000;
    private static final int KG_PER_L_IN_MILLI_G_PER_DL = 100 * MOLE_PER_L_IN_MILLI_MOLE_PER_L;

    /** Set if the sensor announces that context information follows. **/
    private boolean mCtxAnnounced;

    /** Dimensionless value of the sequence number for this measurement. **/
    private int mSequenceNumber;

    private Type mType;
    private SampleLocation mSampleLocation;

    private C_00002a34_0000_1000_8000_00805f9b34fb mGlucoseCtx;

    private C_00002a18_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic gattCharacteristic) {
    	super(gattCharacteristic, UUID);
        LOG.debug("Glucose Reading: " + HexUtil.toHex(gattCharacteristic.getValue()) +
                " ID: " + System.identityHashCode(gattCharacteristic));

        // Glucose readings come either as concentration (mol/l) or as mass/volume (kg/l).
        // The flags occupy the first byte.
        int offset = 1;

        // Flags
        // Bit   Definition
        // 0     Time Offset Present
        // 1     Glucose Concentration, Type and Sample Location fields present
        // 2     Glucose Concentration Units
        // 3     Sensor Status Annunciation present
        // 4     Context Information Follows
        BitString2 flags = this.getFlags(gattCharacteristic);
        // The values passed to isSet are 1, 2, 4, 8 and 16 for table bits 0 to 4.
        LOG.debug("Flags: " + flags);

        // Sequence number
        mSequenceNumber = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                offset);
        LOG.debug("Sequence number: " + mSequenceNumber);
        // The 16-bit sequence number is unsigned, 0 to 65535. processCtx matches a context to this
        // reading by this number.
        offset += 2;

        // Base Time
        mTimestamp = this.getDateTime(gattCharacteristic, offset);
        // The base time takes 7 bytes, so without a time offset the concentration starts at byte
        // 10.
        offset += 7;

        // Optional time offset
        if (flags.isSet(1)) { // time offset present
            Integer timeOffset = gattCharacteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_SINT16, offset);
            LOG.debug("Time-Offset[minutes]: " + timeOffset);
            // The offset is signed minutes: -30 moves the base time back half an hour.
            // getTimeStamp3339 below already includes it.
            mTimestamp.add(Calendar.MINUTE, timeOffset);
            offset += 2;
        }
        LOG.debug("TimeStamp (with potential offset): " + this.getTimeStamp3339());

        // Optional glucose concentration value
        if (flags.isSet(2) && flags.isSet(4)) { // unit is mol/l
            LOG.debug("unit mol/l");
            // SFLOAT mol/l times 1000 gives mmol/l: 0.0055 becomes 5.5. Rounding to two places
            // removes float noise from the multiplication.
            mResult = (new BigDecimal(gattCharacteristic.getFloatValue(
                    BluetoothGattCharacteristic.FORMAT_SFLOAT, offset) * MOLE_PER_L_IN_MILLI_MOLE_PER_L)
                    .setScale(2, RoundingMode.HALF_UP)).doubleValue();
            mUnit = MdcDimension.MDC_DIM_MILLI_MOLE_PER_L.toString();
        } else if (flags.isSet(2)) { // unit is kg/l
            LOG.debug("unit kg/l");
            mUnit = MdcDimension.MDC_DIM_MILLI_G_PER_DL.toString();
            // kg/l times 100000 gives mg/dL: 0.00095 kg/l becomes 95.0 mg/dL, rounded to two
            // places.
            mResult = (new BigDecimal(gattCharacteristic.getFloatValue(
                    BluetoothGattCharacteristic.FORMAT_SFLOAT, offset) * KG_PER_L_IN_MILLI_G_PER_DL)
                    .setScale(2, RoundingMode.HALF_UP)).doubleValue();
        }
        // The concentration takes 2 bytes and is present only when its flag is set.
        if (flags.isSet(2)) {
            offset += 2;
        }
        LOG.debug("Glucose Value: "+mResult+" "+mUnit);

        if (flags.isSet(2)) { // type, location present
        	LOG.debug("type, location present");
            // One byte holds both fields: the low nibble is the Type index and the high nibble is
            // the SampleLocation index.
            BaseAttribute.Nibble nibble = BaseAttribute.getNibble(
                    gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++));
            try {
            	// Type has 12 constants, so nibbles 12 to 15 fail the array lookup and become
            	// RESERVED_FOR_FUTURE_USE. Index 0 is also that constant.
            	mType = Type.values()[nibble.getLow()];
            } catch (Exception e) {
            	mType = Type.RESERVED_FOR_FUTURE_USE;
            }
            try {
	            // Nibble 15 means not available; nibbles 5 to 14 map to
	            // RESERVED_FOR_FUTURE_USE.
	            int location = nibble.getHigh();
	            mSampleLocation = location == 15 ? SampleLocation.NOT_AVAILABLE
	                    : location == SampleLocation.NOT_AVAILABLE.ordinal()
	                    ? SampleLocation.RESERVED_FOR_FUTURE_USE
	                    : SampleLocation.values()[location];
            } catch (Exception e) {
            	mSampleLocation = SampleLocation.RESERVED_FOR_FUTURE_USE;
            }
            LOG.debug("Type: " + mType.toString());
            LOG.debug("SampleLocation: "+mSampleLocation.toString());
        } else {
            // mType and mSampleLocation stay null here, and callers of the getters must allow for
            // that.
            LOG.debug("No type nor location present");
        }

        if (flags.isSet(8)) { // Sensor Status Annunciation present
        	LOG.debug("Sensor annunciation present");
            // Device specific annunciation - only logged
            BitString2 annunciation = BitString2.of(gattCharacteristic
                    .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset));
            LOG.debug("Annunciation: " + annunciation);
        }

        // Context Information can now be obtained
        if (flags.isSet(16)) { // Context Information Follows
        	LOG.debug("Ctx follows");
            // Only records the announcement. The context itself arrives in a separate
            // characteristic through processCtx.
            mCtxAnnounced = true;
        } else {
            mCtxAnnounced = false;
        }
    }

    /**
     * Each instance of <code>C_00002a18_0000_1000_8000_00805f9b34fb</code> contains a single glucose reading.
     *
     * @param value
     * @return
     */
    public static C_00002a18_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic value) {
        return new C_00002a18_0000_1000_8000_00805f9b34fb(value);
    }

    public C_00002a34_0000_1000_8000_00805f9b34fb getContext() {
        return mGlucoseCtx;
    }

    public SampleLocation getSampleLocation() {
        return mSampleLocation;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public Type getType() {
        return mType;
    }

	/**
	 * Context update announced by sensor.
	 *
	 * @return True if the sensor announces additional context data.
	 */
	boolean hasPendingContext() {
        // Reflects only the flag. It stays true after processCtx has attached the context.
        return mCtxAnnounced;
    }

    /**
     * Supplement this glucose reading with context annunciation from another char.
     *
     * @param contextChar
     */
    void processCtx(BluetoothGattCharacteristic contextChar) {
    	LOG.debug("Adding context to glucose reading: "+System.identityHashCode(this));
    	// A reading takes at most one context. A second call always throws.
    	if (mGlucoseCtx != null) {
            throw new IllegalStateException("Provided duplicate glucose context to glucose measurement: " + this);
        }
        mGlucoseCtx = C_00002a34_0000_1000_8000_00805f9b34fb.process(contextChar);
        // The context is already attached when this check throws, so any later call fails as a
        // duplicate.
        if (this.getSequenceNumber() != mGlucoseCtx.getSequenceNumber()) {
            throw new IllegalStateException(String.format(
                    "Glucose context sequence number (%d) does not match glucose sequence number (%d)!",
                    mGlucoseCtx.getSequenceNumber(), this.getSequenceNumber()));
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(Integer.toString(mSequenceNumber));
		sb.append(":");
		sb.append(super.toString());
		// Type and location are printed only when the type/location flag was set.
		if (mType != null) {
			sb.append("\n");
			sb.append(mType.toString());
			sb.append(",");
		}
		if (mSampleLocation != null) {
			sb.append("\n");
			sb.append(mSampleLocation.toString());
			sb.append(",");
		}
        if (mGlucoseCtx != null) {
            sb.append("\n");
            sb.append(mGlucoseCtx.toString());
        }
        return sb.toString();
    }

    /**
     * aka "Discrete glucose test results".
     */
    public enum Type {
        RESERVED_FOR_FUTURE_USE (null),
        CAPILLARY_WHOLE_BLOOD   (MdcGlucoseConcentration.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.toString()),
        CAPILLARY_PLASMA        (MdcGlucoseConcentration.MDC_CONC_GLU_CAPILLARY_PLASMA.toString()),
        VENOUS_WHOLE_BLOOD      (MdcGlucoseConcentration.MDC_CONC_GLU_VENOUS_WHOLEBLOOD.toString()),
        VENOUS_PLASMA           (MdcGlucoseConcentration.MDC_CONC_GLU_VENOUS_PLASMA.toString()),
        ARTERIAL_WHOLE_BLOOD    (MdcGlucoseConcentration.MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD.toString()),
        ARTERIAL_PLASMA         (MdcGlucoseConcentration.MDC_CONC_GLU_ARTERIAL_PLASMA.toString()),
        UNDETERMINED_WHOLE_BLOOD(MdcGlucoseConcentration.MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD.toString()),
        UNDETERMINED_PLASMA     (MdcGlucoseConcentration.MDC_CONC_GLU_UNDETERMINED_PLASMA.toString()),
        INTERSTITIAL_FLUID      (MdcGlucoseConcentration.MDC_CONC_GLU_ISF.toString()),
        CONTROL_SOLUTION        (MdcGlucoseConcentration.MDC_CONC_GLU_CONTROL.toString()),
        OTHER                   (null);

        private final String x73;

        Type(String x73) {
            this.x73 = x73;
        }

        public String asX73() {
            return this.x73;
        }
    }

	/**
	 * Declaration order is the wire code for the first five constants, indexed by the high
	 * nibble; wire code 15 is NOT_AVAILABLE. RESERVED_FOR_FUTURE_USE
	 * returns its own name as x73, while NOT_AVAILABLE returns null.
	 */
	public enum SampleLocation {
		RESERVED_FOR_FUTURE_USE ("RESERVED_FOR_FUTURE_USE"),
		FINGER                  (MdcGlucoseContext.MDC_CTXT_GLU_SAMPLELOCATION_FINGER.toString()),
		AST                     (MdcGlucoseContext.MDC_CTXT_GLU_SAMPLELOCATION_AST.toString()),
		EARLOBE                 (MdcGlucoseContext.MDC_CTXT_GLU_SAMPLELOCATION_EARLOBE.toString()),
		CONTROL_SOLUTION        (MdcGlucoseContext.MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION.toString()),
		NOT_AVAILABLE           (null);

		private final String x73;

		SampleLocation(String x73) {
			this.x73 = x73;
		}

		public String asX73() {
			return this.x73;
		}
	}
}

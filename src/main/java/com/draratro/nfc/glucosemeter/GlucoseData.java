/*
 * Holds one glucose reading, made of a Calendar timestamp, an integer value, a unit code and a
 * flags value, and lets it cross Android Parcel boundaries. writeToParcel writes nine ints in a
 * fixed order: six date fields, then value, unit and flags. The Parcel constructor reads them back
 * in that same order, so the two must always change together. CREATOR hands rebuilding to
 * GlucoseDataCreator, which calls the protected Parcel constructor. Only whole seconds are kept,
 * and the rebuilt Calendar uses the default time zone.
 */
package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * The class hold data related to glucose level.
 *
 */
public class GlucoseData implements Parcelable {
    /**
     * The unit codes are 0 and 1, so they are alternatives rather than combinable bits.
     */
    public static final int UNIT_MG_PER_DL = 0x00;
    public static final int UNIT_MMOL_PER_L = 0x01;
    /**
     * The meal codes are distinct single bits (0x02 through 0x10), so several can be combined with
     * bitwise OR.
     */
    public static final int MEAL_PREPRANDIAL = 0x02;
    public static final int MEAL_POSTPRANDIAL = 0x04;
    public static final int MEAL_FASTING = 0x08;
    public static final int MEAL_CASUAL = 0x10;
    /**
     * This is bit 24, which lies far above the low bits used by the meal codes.
     */
    protected static final int FLAG_PRODUCT = 0x01000000;

    private Calendar mDate;
    private int mBloodGlucose;
    /**
     * Both constructors always assign mUnit and mFlags, so these initial values are overwritten.
     */
    private int mUnit = UNIT_MG_PER_DL;
    private int mFlags = 0;

    /**
     * The Calendar is stored by reference, so later changes the caller makes to it show through
     * getDate.
     */
    protected GlucoseData(final Calendar date, final int bloodGlucose, final int unit, final int flags) {
        mDate = date;
        mBloodGlucose = bloodGlucose;
        mUnit = unit;
        mFlags = flags;
    }

    /** 
     * @return Glucose level measured [mg/dL] or [mmol/L]
     */
    public int getBloodGlucose() {
        return mBloodGlucose;
    }

    /** 
     * @return Date of the glucose data
     */
    public Calendar getDate() {
        // This returns the stored Calendar itself, so a caller that changes it also changes this
        // record.
        return mDate;
    }
    
    /**
     * @return Flags of the glucose data
     */
    public int getFlags() {
        return mFlags;
    }

    /** 
     * @return Unit of BloodGlucose
     */
    public int getUnit() {
        return mUnit;
    }

    /*----------------------------------------------------------------------*
     * impl Parcelable
     *----------------------------------------------------------------------*/
    @Override
    public int describeContents() {
        // Returns 0 because only plain ints are written and no file descriptors are involved.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Calendar.MONTH is zero-based. It is written raw and passed back raw to set, so no offset
        // is needed. For example, March is written as 2 and read back as 2.
        dest.writeInt(mDate.get(Calendar.YEAR));
        dest.writeInt(mDate.get(Calendar.MONTH));
        dest.writeInt(mDate.get(Calendar.DAY_OF_MONTH));
        dest.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
        dest.writeInt(mDate.get(Calendar.MINUTE));
        dest.writeInt(mDate.get(Calendar.SECOND));
        dest.writeInt(mBloodGlucose);
        dest.writeInt(mUnit);
        dest.writeInt(mFlags);
    }

    protected GlucoseData(final Parcel in) {
    	final int year = in.readInt();
    	final int month = in.readInt();
    	final int day = in.readInt();
    	final int hour = in.readInt();
    	final int minute = in.readInt();
    	final int second = in.readInt();
        // clear() is needed because set(year, month, day, hour, minute, second) leaves MILLISECOND
        // alone. Without it, the rebuilt date would carry the milliseconds of the current time.
        mDate = Calendar.getInstance();
        mDate.clear();
        mDate.set(year, month, day, hour, minute, second);
        
    	mBloodGlucose = in.readInt();
    	mUnit = in.readInt();
    	mFlags = in.readInt();
    }
    
    /**
     * Android looks up a public static field named CREATOR when it unparcels this class.
     */
    public static final Creator<GlucoseData> CREATOR = new GlucoseDataCreator();
}

/*
 * Holds one step reading: a timestamp, a step count, and three optional values (active steps,
 * calorie and ex). The two-argument constructor sets the optional values to -1. The parcel format
 * is ten ints: six date fields, then step, active step, calorie and ex. The Parcel constructor
 * reads these in the same order. Subclasses such as PedometerAm500NData append their fields after
 * these ten by calling the base methods first. Only whole seconds of the timestamp are kept.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * The class holding step data.
 *
 */
public class PedometerData implements Parcelable {
	private Calendar mDate;
	private int mStep;
	private int mActiveStep;
	private int mCalorie;
	private int mEx;

	protected PedometerData(final Calendar date, final int step) {
		// -1 marks each optional value as not given, and the getters return it unchanged.
		this(date, step, -1, -1, -1);
	}
	
	protected PedometerData(final Calendar date, final int stepCount,
			final int activeStepCount, final int calorie, final int ex) {
		// The Calendar is kept by reference, not copied.
		mDate = date;
		mStep = stepCount;
		mActiveStep = activeStepCount;
		mCalorie = calorie;
		mEx = ex;
	}

    /** 
     * @return The amount of active steps, or -1 if not given.
     */
	public int getActiveStep() {
		return mActiveStep;
	}

	/** 
	 * @return Active amount of consumed calorie, or -1 if not given.
	 */
	public int getCalorie() {
		return mCalorie;
	}

	/** 
	 * @return Date of step data
	 */
	public Calendar getDate() {
		return mDate;
	}
	
	/** 
	 * @return Ex value, or -1 if not given.
	 */
	public int getEx() {
		return mEx;
	}

	/** 
	 * @return Step count
	 */
	public int getStep() {
		return mStep;
	}

	/*----------------------------------------------------------------------*
	 * impl Parcelable
	 *----------------------------------------------------------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// MONTH is zero-based and is sent raw. set() reads it back the same way, for example 0 for
		// January.
		dest.writeInt(mDate.get(Calendar.YEAR));
		dest.writeInt(mDate.get(Calendar.MONTH));
		dest.writeInt(mDate.get(Calendar.DAY_OF_MONTH));
		dest.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
		dest.writeInt(mDate.get(Calendar.MINUTE));
		dest.writeInt(mDate.get(Calendar.SECOND));
		// The order here must match the Parcel constructor. Subclasses write directly after ex, so
		// adding a field shifts their layout on both sides.
		dest.writeInt(mStep);
		dest.writeInt(mActiveStep);
		dest.writeInt(mCalorie);
		dest.writeInt(mEx);
	}

	protected PedometerData(final Parcel in) {
		final int year = in.readInt();
		final int month = in.readInt();
		final int day = in.readInt();
		final int hour = in.readInt();
		final int minute = in.readInt();
		final int second = in.readInt();
		mDate = Calendar.getInstance();
		// Without clear(), set() would leave the milliseconds of the current time on the rebuilt
		// date.
		mDate.clear();
		mDate.set(year, month, day, hour, minute, second);
		
		mStep = in.readInt();
		mActiveStep = in.readInt();
		mCalorie = in.readInt();
		mEx = in.readInt();
	}

	/**
	 * Subclasses declare their own CREATOR so that they do not unparcel as this base type.
	 */
	public static final Creator<PedometerData> CREATOR = new PedometerDataCreator();
}

/*
 * Extends the basic step record with six more values: total calorie, burning, distance, activity
 * seconds, MODINT seconds and an int array histogram. In the parcel layout, the base class writes
 * its ten ints first, then this class appends five ints and the array. The Parcel constructor
 * calls super(in) first, so the base consumes its share before the rest is read. getActiveCalorie
 * is only an alias for the base class calorie.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Step data with additional activity values.
 *
 */
public class PedometerAm500NData extends PedometerData implements Parcelable {

	private int mTotalCalorie;
	private int mBurning;
	private int mDistance;
	private int mActivitySec;
	private int mModintSec;
	private int[] mMetsHistogram;
	
	protected PedometerAm500NData(final Calendar date, final int stepCount, final int activeStepCount,
			final int calorie, final int ex, final int totalCalorie, final int burning, final int distance, 
			final int activitySec, final int modintSec, final int[] metsHistogram) {
		// The calorie value goes to the base class, so getCalorie and getActiveCalorie return the
		// same number.
		super(date, stepCount, activeStepCount, calorie, ex);
		mTotalCalorie = totalCalorie;
		mBurning = burning;
		mDistance = distance;
		mActivitySec = activitySec;
		mModintSec = modintSec;
		// The array reference is stored as given, not copied, and getMetsHistogram hands out that
		// same array.
		mMetsHistogram = metsHistogram;
	}
	
	/** 
	 * @return the Active amount of consumed calorie, same as {@link #getCalorie()}.
	 */
	public int getActiveCalorie() {
		return getCalorie();
	}

	/** 
	 * @return Activity time [sec].
	 */
	public int getActivitySec() {
		return mActivitySec;
	}

	/** 
	 * @return Fat Burning.
	 */
	public int getBurning() {
		return mBurning;
	}

	/** 
	 * @return Distance.
	 */
	public int getDistance() {
		return mDistance;
	}

	/** 
	 * @return Histogram of intensity
	 */
	public int[] getMetsHistogram() {
		return mMetsHistogram;
	}

	/** 
	 * @return The amount of time MODINT [sec].
	 */
	public int getModintSec() {
		return mModintSec;
	}

	/** 
	 * @return The total amount of consumed calorie.
	 */
	public int getTotalCalorie() {
		return mTotalCalorie;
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
		// The base fields must come first, because the Parcel constructor reads them back through
		// super(in) before reading these.
		super.writeToParcel(dest, flags);
		dest.writeInt(mTotalCalorie);
		dest.writeInt(mBurning);
		dest.writeInt(mDistance);
		dest.writeInt(mActivitySec);
		dest.writeInt(mModintSec);
		// writeIntArray writes the length and then the elements, or -1 for null. createIntArray
		// turns -1 back into null.
		dest.writeIntArray(mMetsHistogram);
	}

	protected PedometerAm500NData(final Parcel in) {
		// This call must run first so the base class consumes its ten ints before this class reads
		// its own.
		super(in);
		mTotalCalorie = in.readInt();
		mBurning = in.readInt();
		mDistance = in.readInt();
		mActivitySec = in.readInt();
		mModintSec = in.readInt();
		mMetsHistogram = in.createIntArray();
	}

	/**
	 * Declaring CREATOR again hides the inherited one, so unparcelling this class yields the
	 * subclass and not a plain PedometerData.
	 */
	public static final Creator<PedometerAm500NData> CREATOR = new PedometerAm500NDataCreator();
}

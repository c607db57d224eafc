package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * This class is for Pedometer-FS720. This class is derived from PedometerData.
 * Pedometer managing 2 different data.
 * Detail data(step/distance/active calorie/activity time) which is written daily. 
 * BriefData(activity amount/frequency/modint sec) which is written every two minutes. 
 * This class has these two data
 *
 */
public class PedometerFs720Data
        extends PedometerData
        implements Parcelable {
    // for daily data
    private int mTotalCalorie;

    // for two-minute data
    private int mActivityAmount;
    private int mFrequency;
    private int mModintSec;

    /**
     * Constructor.
     * 
     * @param date :Data is acquired date.
     * @param step :Acquired step.
     *             Default value is -1. -1 represents invalid step.
     * @param distance : Acquired distance.
     *                 Default value is -1. -1 represents invalid distance.
     * @param activeCalorie : Acquired active calorie.
     *                      Default value is -1. -1 represents invalid active calorie.
     * @param activeTime : Acquired active time.
     *                   Default value is -1. -1 represents invalid active time.
     * @param totalCalorie : Acquired total calorie.
     *                     Default value is -1. -1 represents invalid total calorie.
     * @param activityAmount : Acquired activity amount.
     *                       Default value is -1. -1 represents invalid activity amount.
     * @param frequency : Acquired frequency.
     *                  Default value is -1. -1 represents invalid frequency.
     * @param modintSec : This is for internal use. 
     *                  Default value is -1. -1 represents invalid modint sec.
     * 
     */
    protected PedometerFs720Data(Calendar date,
            int step,
            int distance,
            int activeCalorie,
            int activeTime,
            int totalCalorie,
            int activityAmount,
            int frequency,
            int modintSec) {
        // The first five values go to PedometerData and the last four are kept here. Callers pass
        // -1 for every value a read does not supply.
        super(date,
                step,
                distance,
                activeCalorie,
                activeTime);

        this.mTotalCalorie = totalCalorie;
        this.mActivityAmount = activityAmount;
        this.mFrequency = frequency;
        this.mModintSec = modintSec;
    }

    /**
     * Get active calorie.
     * 
     * @return Value of active calorie as int.
     *         Default value is -1.
     * 
     */
    public int getActiveCalorie() {
        // Returns the superclass calorie value, which is the activeCalorie passed to the
        // constructor; there is no separate field for it here.
        return getCalorie();
    }

    /**
     * Get activity amount. 
     * 
     * @return Value of activity amount as int.
     *         Default value is -1.
     * 
     */
    public int getActivityAmount() {
        return mActivityAmount;
    }

    /**
     * Get frequency.
     * 
     * @return Value of frequency as int.
     *         Default value is -1.
     * 
     */
    public int getFrequency() {
        return mFrequency;
    }

    /**
     * Get modint sec.
     * 
     * @return Value of modint sec as int.
     *         This is for internal use.
     *         Default value is -1.
     * 
     */
    public int getModintSec() {
        return mModintSec;
    }

    /**
     * Get total calorie.
     * 
     * @return Value of total calorie as int.
     *         Default value is -1.
     * 
     */
    public int getTotalCalorie() {
        return mTotalCalorie;
    }

    
    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<PedometerFs720Data> CREATOR = new PedometerFs720DataCreator();

    /**
     * Implement Parcelable WriteToParcel.
     * 
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass data goes first, then the four ints in declaration order; the Parcel
        // constructor must read them back in that same order.
        super.writeToParcel(out, flags);
        // int mTotalCalorie;
        out.writeInt(mTotalCalorie);
        // int mActivityAmount;
        out.writeInt(mActivityAmount);
        // int mFrequency;
        out.writeInt(mFrequency);
        // int mModintSec;
        out.writeInt(mModintSec);
    }
    
    /**
     * Implement Parcelable.
     * 
     * @param in
     *            See Parcelable.
     */
    protected PedometerFs720Data(Parcel in) {
        // Must mirror writeToParcel: superclass data first, then total calorie, activity amount,
        // frequency and modint sec.
        super(in);
        // int mTotalCalorie;
        mTotalCalorie = in.readInt();
        // int mActivityAmount;
        mActivityAmount = in.readInt();
        // int mFrequency;
        mFrequency = in.readInt();
        // int mModintSec;
        mModintSec = in.readInt();
    }
    
}

/*
 * Holds one reading from the FS760 sleep monitor: the inherited PedometerData fields plus total
 * calorie, attitude and momentum, carried through an Android Parcel.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Data read from a {@link SleepMonitorFs760}.
 * See also {@link PedometerData} as parent class.
 */
public class SleepMonitorFs760Data extends PedometerData implements Parcelable {
    private int mTotalCalorie;
    /**
     * In two-minute reads, attitude is the top three bits and momentum is the low five bits of one
     * byte, so 0xA5 gives 5 and 5; the other reads store -1.
     */
    private int mAttitude;
    private int mMomentum;

    protected SleepMonitorFs760Data(Calendar time, int cumulativeMoveCount, int longTermMoveCount,
            int deepSleepTime, int lightSleepTime, int totalCalorie, int attitude, int momentum) {
        super(time, cumulativeMoveCount, longTermMoveCount, deepSleepTime, lightSleepTime);
        mTotalCalorie = totalCalorie;
        mAttitude = attitude;
        mMomentum = momentum;
    }

    public int getAttitude() {
        return mAttitude;
    }

    public int getMomentum() {
        return mMomentum;
    }

    public int getTotalCalorie() {
        return mTotalCalorie;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parent fields are written first and the three ints follow in this order, which matches
        // the Parcel constructor reading them back after super(in).
        super.writeToParcel(out, flags);
        out.writeInt(mTotalCalorie);
        out.writeInt(mAttitude);
        out.writeInt(mMomentum);
    }

    public static final Creator<SleepMonitorFs760Data> CREATOR = new SleepMonitorFs760DataCreator();

    protected SleepMonitorFs760Data(Parcel in) {
        super(in);
        mTotalCalorie = in.readInt();
        mAttitude = in.readInt();
        mMomentum = in.readInt();
    }
}

/*
 * Rebuilds PedometerJp700 objects from an Android Parcel through that class's Parcel constructor,
 * and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerJp700Creator implements Parcelable.Creator<PedometerJp700>
{
    @Override
    public PedometerJp700 createFromParcel(Parcel parcel)
    {
        return new PedometerJp700(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerJp700[] newArray(int i)
    {
        return new PedometerJp700[i];
    }
}

/*
 * Rebuilds PedometerMi700 objects from an Android Parcel through that class's Parcel constructor,
 * and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMi700Creator implements Parcelable.Creator<PedometerMi700>
{
    @Override
    public PedometerMi700 createFromParcel(Parcel parcel)
    {
        return new PedometerMi700(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerMi700[] newArray(int i)
    {
        return new PedometerMi700[i];
    }
}

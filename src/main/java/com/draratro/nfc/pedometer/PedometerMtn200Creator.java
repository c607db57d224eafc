/*
 * Rebuilds PedometerMtn200 objects from an Android Parcel through that class's Parcel constructor,
 * and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMtn200Creator implements Parcelable.Creator<PedometerMtn200>
{
    @Override
    public PedometerMtn200 createFromParcel(Parcel parcel)
    {
        return new PedometerMtn200(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerMtn200[] newArray(int i)
    {
        return new PedometerMtn200[i];
    }
}

/*
 * Rebuilds PedometerMtn200Data objects from an Android Parcel through that class's Parcel
 * constructor, and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMtn200DataCreator implements Parcelable.Creator<PedometerMtn200Data>
{
    @Override
    public PedometerMtn200Data createFromParcel(Parcel parcel)
    {
        return new PedometerMtn200Data(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerMtn200Data[] newArray(int i)
    {
        return new PedometerMtn200Data[i];
    }
}

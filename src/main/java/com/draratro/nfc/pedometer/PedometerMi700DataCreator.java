/*
 * Rebuilds PedometerMi700Data objects from an Android Parcel through that class's Parcel
 * constructor, and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMi700DataCreator implements Parcelable.Creator<PedometerMi700Data>
{
    @Override
    public PedometerMi700Data createFromParcel(Parcel parcel)
    {
        return new PedometerMi700Data(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerMi700Data[] newArray(int i)
    {
        return new PedometerMi700Data[i];
    }
}

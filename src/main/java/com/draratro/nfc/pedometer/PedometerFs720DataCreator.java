/*
 * Rebuilds PedometerFs720Data objects from an Android Parcel through that class's Parcel
 * constructor, and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerFs720DataCreator implements Parcelable.Creator<PedometerFs720Data>
{
    @Override
    public PedometerFs720Data createFromParcel(Parcel parcel)
    {
        return new PedometerFs720Data(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerFs720Data[] newArray(int i)
    {
        return new PedometerFs720Data[i];
    }
}

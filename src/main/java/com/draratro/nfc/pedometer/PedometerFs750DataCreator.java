/*
 * Rebuilds PedometerFs750Data objects from an Android Parcel through that class's Parcel
 * constructor, and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerFs750DataCreator implements Parcelable.Creator<PedometerFs750Data>
{
    @Override
    public PedometerFs750Data createFromParcel(Parcel parcel)
    {
        return new PedometerFs750Data(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerFs750Data[] newArray(int i)
    {
        return new PedometerFs750Data[i];
    }
}

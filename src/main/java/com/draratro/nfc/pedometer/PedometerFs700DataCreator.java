/*
 * Rebuilds PedometerFs700Data objects from an Android Parcel through that class's Parcel
 * constructor, and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerFs700DataCreator implements Parcelable.Creator<PedometerFs700Data>
{
    @Override
    public PedometerFs700Data createFromParcel(Parcel parcel)
    {
        return new PedometerFs700Data(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerFs700Data[] newArray(int i)
    {
        return new PedometerFs700Data[i];
    }
}

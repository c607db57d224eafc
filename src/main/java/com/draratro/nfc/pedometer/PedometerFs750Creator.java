/*
 * Rebuilds PedometerFs750 objects from an Android Parcel through that class's Parcel constructor,
 * and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerFs750Creator implements Parcelable.Creator<PedometerFs750>
{
    @Override
    public PedometerFs750 createFromParcel(Parcel parcel)
    {
        return new PedometerFs750(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerFs750[] newArray(int i)
    {
        return new PedometerFs750[i];
    }
}

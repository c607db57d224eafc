/*
 * Rebuilds PedometerFs720 objects from an Android Parcel through that class's Parcel constructor,
 * and supplies typed arrays for unmarshalling them.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerFs720Creator implements Parcelable.Creator<PedometerFs720>
{
    @Override
    public PedometerFs720 createFromParcel(Parcel parcel)
    {
        return new PedometerFs720(parcel);
    }

    /**
     * Returns i null slots, and a negative i throws NegativeArraySizeException.
     */
    @Override
    public PedometerFs720[] newArray(int i)
    {
        return new PedometerFs720[i];
    }
}

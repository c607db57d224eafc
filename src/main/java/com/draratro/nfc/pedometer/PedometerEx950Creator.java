/*
 * Rebuilds PedometerEx950 objects from an Android Parcel for the Parcelable mechanism by handing
 * each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerEx950} objects from parcels.
 */
final class PedometerEx950Creator implements Parcelable.Creator<PedometerEx950> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerEx950 createFromParcel(Parcel source) {
        return new PedometerEx950(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerEx950[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerEx950[size];
    }
}

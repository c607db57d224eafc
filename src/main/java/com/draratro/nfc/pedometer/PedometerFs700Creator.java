/*
 * Rebuilds PedometerFs700 objects from an Android Parcel for the Parcelable mechanism by handing
 * each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerFs700} objects from parcels.
 */
final class PedometerFs700Creator implements Parcelable.Creator<PedometerFs700> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerFs700 createFromParcel(Parcel source) {
        return new PedometerFs700(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerFs700[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerFs700[size];
    }
}

/*
 * Rebuilds PedometerAm500N objects from an Android Parcel for the Parcelable mechanism by handing
 * each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerAm500N} objects from parcels.
 */
final class PedometerAm500NCreator implements Parcelable.Creator<PedometerAm500N> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerAm500N createFromParcel(Parcel source) {
        return new PedometerAm500N(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerAm500N[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerAm500N[size];
    }
}

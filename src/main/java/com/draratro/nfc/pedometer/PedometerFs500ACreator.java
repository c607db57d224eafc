/*
 * Rebuilds PedometerFs500A objects from an Android Parcel for the Parcelable mechanism by handing
 * each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerFs500A} objects from parcels.
 */
final class PedometerFs500ACreator implements Parcelable.Creator<PedometerFs500A> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerFs500A createFromParcel(Parcel source) {
        return new PedometerFs500A(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerFs500A[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerFs500A[size];
    }
}

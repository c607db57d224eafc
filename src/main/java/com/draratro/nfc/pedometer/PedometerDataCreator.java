/*
 * Rebuilds PedometerData readings from an Android Parcel for the Parcelable mechanism by giving
 * each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerData} objects from parcels.
 */
final class PedometerDataCreator implements Parcelable.Creator<PedometerData> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerData createFromParcel(Parcel source) {
        return new PedometerData(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerData[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerData[size];
    }
}

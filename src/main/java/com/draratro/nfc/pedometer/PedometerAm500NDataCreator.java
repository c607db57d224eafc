/*
 * Rebuilds PedometerAm500NData readings from an Android Parcel for the Parcelable mechanism by
 * passing each parcel to that class's Parcel constructor.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link PedometerAm500NData} objects from parcels.
 */
final class PedometerAm500NDataCreator implements Parcelable.Creator<PedometerAm500NData> {

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerAm500NData createFromParcel(Parcel source) {
        return new PedometerAm500NData(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerAm500NData[] newArray(int size) {
        // Every slot starts as null until the caller fills it.
        return new PedometerAm500NData[size];
    }
}

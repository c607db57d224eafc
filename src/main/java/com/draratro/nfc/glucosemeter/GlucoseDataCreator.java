/*
 * Rebuilds GlucoseData from a Parcel through its protected Parcel constructor, and allocates typed
 * arrays on request.
 */
package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

final class GlucoseDataCreator implements Parcelable.Creator<GlucoseData> {
    @Override
    public GlucoseData createFromParcel(final Parcel in) {
        return new GlucoseData(in);
    }

    @Override
    public GlucoseData[] newArray(final int size) {
        return new GlucoseData[size];
    }
}

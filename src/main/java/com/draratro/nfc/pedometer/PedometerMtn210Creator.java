/*
 * Rebuilds PedometerMtn210 objects by passing the Parcel to that class's Parcel constructor, and
 * allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMtn210Creator implements Parcelable.Creator<PedometerMtn210> {
	@Override
	public PedometerMtn210 createFromParcel(final Parcel in) {
		return new PedometerMtn210(in);
	}

	@Override
	public PedometerMtn210[] newArray(final int size) {
		return new PedometerMtn210[size];
	}
}

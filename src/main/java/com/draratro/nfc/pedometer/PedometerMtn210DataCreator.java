/*
 * Rebuilds PedometerMtn210Data records by passing the Parcel to that class's Parcel constructor,
 * and allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerMtn210DataCreator implements
		Parcelable.Creator<PedometerMtn210Data> {
	@Override
	public PedometerMtn210Data createFromParcel(final Parcel in) {
		return new PedometerMtn210Data(in);
	}

	@Override
	public PedometerMtn210Data[] newArray(final int size) {
		return new PedometerMtn210Data[size];
	}
}

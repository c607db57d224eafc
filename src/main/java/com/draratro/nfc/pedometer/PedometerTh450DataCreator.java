/*
 * Rebuilds PedometerTh450Data records by passing the Parcel to that class's Parcel constructor,
 * and allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerTh450DataCreator implements
		Parcelable.Creator<PedometerTh450Data> {
	@Override
	public PedometerTh450Data createFromParcel(final Parcel in) {
		return new PedometerTh450Data(in);
	}

	@Override
	public PedometerTh450Data[] newArray(final int size) {
		return new PedometerTh450Data[size];
	}
}

/*
 * Rebuilds PedometerTh450 objects by passing the Parcel to its Parcel constructor, and allocates
 * typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerTh450Creator implements Parcelable.Creator<PedometerTh450> {
	@Override
	public PedometerTh450 createFromParcel(final Parcel in) {
		return new PedometerTh450(in);
	}

	@Override
	public PedometerTh450[] newArray(final int size) {
		return new PedometerTh450[size];
	}
}

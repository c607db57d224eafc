/*
 * Rebuilds PedometerUw201Nfc objects by passing the Parcel to that class's Parcel constructor, and
 * allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerUw201NfcCreator implements Parcelable.Creator<PedometerUw201Nfc> {
	@Override
	public PedometerUw201Nfc createFromParcel(final Parcel in) {
		return new PedometerUw201Nfc(in);
	}

	@Override
	public PedometerUw201Nfc[] newArray(final int size) {
		return new PedometerUw201Nfc[size];
	}
}

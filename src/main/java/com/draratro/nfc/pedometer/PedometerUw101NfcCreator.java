/*
 * Rebuilds PedometerUw101Nfc objects by passing the Parcel to that class's Parcel constructor, and
 * allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerUw101NfcCreator implements Parcelable.Creator<PedometerUw101Nfc> {
	@Override
	public PedometerUw101Nfc createFromParcel(final Parcel in) {
		return new PedometerUw101Nfc(in);
	}

	@Override
	public PedometerUw101Nfc[] newArray(final int size) {
		return new PedometerUw101Nfc[size];
	}
}

/*
 * Rebuilds PedometerUw201NfcData records by passing the Parcel to that class's Parcel constructor,
 * and allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerUw201NfcDataCreator implements
		Parcelable.Creator<PedometerUw201NfcData> {
	@Override
	public PedometerUw201NfcData createFromParcel(final Parcel in) {
		return new PedometerUw201NfcData(in);
	}

	@Override
	public PedometerUw201NfcData[] newArray(final int size) {
		return new PedometerUw201NfcData[size];
	}
}

/*
 * Rebuilds PedometerUw101NfcData records by passing the Parcel to that class's Parcel constructor,
 * and allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class PedometerUw101NfcDataCreator implements
		Parcelable.Creator<PedometerUw101NfcData> {
	@Override
	public PedometerUw101NfcData createFromParcel(final Parcel in) {
		return new PedometerUw101NfcData(in);
	}

	@Override
	public PedometerUw101NfcData[] newArray(final int size) {
		return new PedometerUw101NfcData[size];
	}
}

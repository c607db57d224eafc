/*
 * Rebuilds SleepMonitorFs760Data records by passing the Parcel to that class's Parcel constructor,
 * and allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class SleepMonitorFs760DataCreator implements
		Parcelable.Creator<SleepMonitorFs760Data> {
	@Override
	public SleepMonitorFs760Data createFromParcel(final Parcel in) {
		return new SleepMonitorFs760Data(in);
	}

	@Override
	public SleepMonitorFs760Data[] newArray(final int size) {
		return new SleepMonitorFs760Data[size];
	}
}

/*
 * Rebuilds SleepMonitorFs760 objects by passing the Parcel to that class's Parcel constructor, and
 * allocates typed arrays on request.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

final class SleepMonitorFs760Creator implements Parcelable.Creator<SleepMonitorFs760> {
	@Override
	public SleepMonitorFs760 createFromParcel(final Parcel in) {
		return new SleepMonitorFs760(in);
	}

	@Override
	public SleepMonitorFs760[] newArray(final int size) {
		return new SleepMonitorFs760[size];
	}
}

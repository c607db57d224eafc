/*
 * Rebuilds an SntpOffset from a parcel, reading the offset and then the time string in the order
 * writeToParcel wrote them.
 */
package at.ac.valvorix.commons.droid.sntp;

import android.os.Parcel;
import android.os.Parcelable;

final class SntpOffsetCreator implements Parcelable.Creator<SntpOffset> {

	@Override
	public SntpOffset createFromParcel(final Parcel in) {
		return new SntpOffset(in.readLong(), in.readString());
	}

	@Override
	public SntpOffset[] newArray(final int size) {
		return new SntpOffset[size];
	}
}

/*
 * Parcelable result of an SNTP check: the local-minus-server clock offset in milliseconds plus a
 * formatted server time. UNAVAILABLE, which has no time string, marks a failed query and prints as
 * "UNAVAILABLE".
 */
package at.ac.valvorix.commons.droid.sntp;

import android.os.Parcel;
import android.os.Parcelable;

public class SntpOffset implements Parcelable {
	
	public static final SntpOffset UNAVAILABLE = new SntpOffset(-1, null);
	public static final Parcelable.Creator<SntpOffset> CREATOR = new SntpOffsetCreator();
	
	private final long offset;
	private final String when;

	/**
	 * Package-private; instances come from the query task, the parcel creator and UNAVAILABLE.
	 */
	SntpOffset(long offset, String when) {
		super();
		this.offset = offset;
		this.when = when;
	}

	/**
	 * @return the absolute offset in milliseconds compared to the source time
	 */
	public long getAbsoluteOffset() {
		return Math.abs(this.offset);
	}
	
	/**
	 * @return the formatted String
	 */
	@Override
	public String toString() {
		String ret = "UNAVAILABLE";
		if (this.when != null && this.when.length() > 0) {
			ret = (offset + "ms @ "+this.when);
		}
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The field order here must match the reads in SntpOffsetCreator: the long first, then the
		// string.
		out.writeLong(this.offset);
		out.writeString(this.when);
	}
}

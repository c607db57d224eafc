/*
 * Rebuilds a Credentials object from a parcel by reading two strings in sequence and passing them,
 * in that order, to its constructor.
 */
package at.ac.valvorix.commons.droid.util;

import android.os.Parcel;
import android.os.Parcelable;

final class CredentialsCreator implements Parcelable.Creator<Credentials> {

	@Override
	public Credentials createFromParcel(final Parcel in) {
		return new Credentials(in.readString(), in.readString());
	}

	@Override
	public Credentials[] newArray(final int size) {
		return new Credentials[size];
	}
}

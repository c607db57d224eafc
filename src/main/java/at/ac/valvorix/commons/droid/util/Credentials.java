package at.ac.valvorix.commons.droid.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A login name with its password, as read from an NFC ID card.
 */
public class Credentials implements Parcelable {

	public static final Parcelable.Creator<Credentials> CREATOR = new CredentialsCreator();

	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.username);
		out.writeString(this.password);
	}
}

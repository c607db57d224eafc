package at.ac.valvorix.commons.droid.security.authentication;

import android.os.Parcel;
import android.os.Parcelable;

final class NfcTagCreator implements Parcelable.Creator<NfcTag>
{
	@Override
	public NfcTag createFromParcel(Parcel in)
	{
		// Reads the tag id, then the MD5 in the order NfcTag writes them.
		return new NfcTag(in);
	}

	@Override
	public NfcTag[] newArray(int size)
	{
		return new NfcTag[size];
	}
}

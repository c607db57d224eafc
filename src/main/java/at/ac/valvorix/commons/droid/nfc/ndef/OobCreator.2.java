package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link Oob}
 * 
 */
final class OobCreator implements Parcelable.Creator <Oob>
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public Oob createFromParcel(Parcel in)
	{
		return new Oob(in.readString(), in.readString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public Oob[] newArray(int size)
	{
		return new Oob[size];
	}

}

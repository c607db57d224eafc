/*
 * Rebuilds OobBle objects from a Parcel and allocates OobBle arrays, acting as the creator Android
 * calls when unparcelling.
 */
package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link OobBle}
 * 
 */
final class OobBleCreator implements Parcelable.Creator <OobBle>
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public OobBle createFromParcel(Parcel in)
	{
		// Parcel reads sequentially, so the writing side must emit these two strings in this same
		// order.
		return new OobBle(in.readString(), in.readString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public OobBle[] newArray(int size)
	{
		return new OobBle[size];
	}
}

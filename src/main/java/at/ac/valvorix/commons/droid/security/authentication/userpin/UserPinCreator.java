package at.ac.valvorix.commons.droid.security.authentication.userpin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Static factory object for creating instances of UserPin from a given Parcel
 * 
 */
final class UserPinCreator implements Parcelable.Creator <UserPin>
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public UserPin createFromParcel(Parcel source)
	{
		return new UserPin(source.readString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public UserPin[] newArray(int size)
	{
		return new UserPin[size];
	}
}

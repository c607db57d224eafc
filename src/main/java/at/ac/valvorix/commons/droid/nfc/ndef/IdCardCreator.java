package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

import at.ac.valvorix.commons.droid.util.Credentials;

final class IdCardCreator implements Parcelable.Creator<IdCard> {

    @Override
    public IdCard createFromParcel(Parcel source) {
        // A null read from the parcel makes the IdCard constructor throw IllegalArgumentException.
        return new IdCard(
                ((Credentials)source.readParcelable(IdCard.class.getClassLoader()))
        );
    }

    @Override
    public IdCard[] newArray(int size) {
        return new IdCard[size];
    }
}

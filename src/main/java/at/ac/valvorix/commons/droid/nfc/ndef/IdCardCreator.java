/*
 * Rebuilds an IdCard from the Credentials parcelable that IdCard.writeToParcel writes, using
 * IdCard's class loader. A null read makes the constructor throw IllegalArgumentException.
 */
package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;


final class IdCardCreator implements Parcelable.Creator<IdCard> {

    @Override
    public IdCard createFromParcel(Parcel source) {
        return new IdCard(
                source.readParcelable(IdCard.class.getClassLoader())
        );
    }

    @Override
    public IdCard[] newArray(int size) {
        return new IdCard[size];
    }
}

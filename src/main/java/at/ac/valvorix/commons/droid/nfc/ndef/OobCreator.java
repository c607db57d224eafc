/*
 * Rebuilds an Oob from the MAC and local name strings, read in AbstractOob.writeToParcel order.
 * The constructor rejects an invalid MAC with IllegalArgumentException.
 */
package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

final class OobCreator implements Parcelable.Creator<Oob> {

    @Override
    public Oob createFromParcel(Parcel source) {
        return new Oob(
            source.readString(),
            source.readString()
        );
    }

    @Override
    public Oob[] newArray(int size) {
        return new Oob[size];
    }
}

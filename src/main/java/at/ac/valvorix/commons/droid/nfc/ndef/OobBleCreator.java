/*
 * Rebuilds an OobBle by reading the MAC and then the local name, the order
 * AbstractOob.writeToParcel writes them. An invalid MAC makes the constructor throw.
 */
package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

final class OobBleCreator implements Parcelable.Creator<OobBle> {

    @Override
    public OobBle createFromParcel(Parcel source) {
        return new OobBle(
            source.readString(),
            source.readString()
        );
    }

    @Override
    public OobBle[] newArray(int size) {
        return new OobBle[size];
    }
}

package at.ac.valvorix.commons.droid.nfc.ndef;

import android.os.Parcel;
import android.os.Parcelable;

final class SeldevoOobCreator implements Parcelable.Creator<SeldevoOob> {

    @Override
    public SeldevoOob createFromParcel(Parcel source) {
        // The name is not in the parcel, matching what SeldevoOob.writeToParcel leaves out.
        return new SeldevoOob(
            source.readString(),
            null
        );
    }

    @Override
    public SeldevoOob[] newArray(int size) {
        return new SeldevoOob[size];
    }
}

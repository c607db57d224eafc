/*
 * Rebuilds an X73PowerStatus from a Parcel by reading a byte array, wrapping it in a BitString and
 * looking up the matching status through X73PowerStatus.get.
 */
package at.ac.valvorix.commons.openhealth;

import android.os.Parcel;
import android.os.Parcelable;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.X73PowerStatus;

import org.bn.types.BitString;

final class X73PowerStatusCreator implements Parcelable.Creator<X73PowerStatus> {
    @Override
    public X73PowerStatus createFromParcel(Parcel source) {
        byte[] data = source.createByteArray();
        BitString bits = new BitString(data);
        return X73PowerStatus.get(bits);
    }

    @Override
    public X73PowerStatus[] newArray(int size) {
        return new X73PowerStatus[size];
    }
}

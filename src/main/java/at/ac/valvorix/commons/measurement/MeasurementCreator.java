/*
 * Rebuilds a Measurement from a parcel by reading its fields in exactly the order writeToParcel
 * writes them: id, creation time, the value, source, unit and device bundles, type, validity and
 * meta data.
 */
package at.ac.valvorix.commons.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.sync.model.SyncContract;

final class MeasurementCreator implements Parcelable.Creator<Measurement> {
    private final ClassLoader classLoader = Measurement.class.getClassLoader();

    @Override
    public Measurement createFromParcel(Parcel in) {
        String id = in.readString();
        long tsCreation = in.readLong();
        Bundle values = in.readParcelable(this.classLoader);
        Bundle modalities = in.readParcelable(this.classLoader);
        Bundle units = in.readParcelable(this.classLoader);
        Bundle devices = in.readParcelable(this.classLoader);
        String type = in.readString();
        // The constructor copies the bundles and throws IllegalArgumentException for an empty id
        // or type.
        Measurement res = new Measurement(id, tsCreation, values, modalities, units, devices, type);
        // Validity travels as an enum ordinal, so the ReviewAction constants must be in the same
        // order on both the writing and reading side.
        res.setValidity(SyncContract.ReviewAction.values()[in.readInt()]);
        // the meta data is written with writeBundle
        Bundle mData = in.readBundle(this.classLoader);
        // Without a meta bundle, the measurement keeps the empty one its constructor created.
        if (mData != null) {
            res.mMetaData.putAll(mData);
        }
        return res;
    }

    @Override
    public Measurement[] newArray(int size) {
        return new Measurement[size];
    }
}

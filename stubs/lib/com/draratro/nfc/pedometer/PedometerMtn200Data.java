/*
 * Stand-in for the PedometerMtn200Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerMtn200Data extends PedometerData {

    public static final Parcelable.Creator<PedometerMtn200Data> CREATOR = new PedometerMtn200DataCreator();

    protected PedometerMtn200Data(Parcel in) {
        super(in);
    }
}

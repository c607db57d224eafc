/*
 * Stand-in for the PedometerMtn210Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerMtn210Data extends PedometerData {

    public static final Parcelable.Creator<PedometerMtn210Data> CREATOR = new PedometerMtn210DataCreator();

    protected PedometerMtn210Data(Parcel in) {
        super(in);
    }
}

/*
 * Stand-in for the PedometerTh450Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerTh450Data extends PedometerData {

    public static final Parcelable.Creator<PedometerTh450Data> CREATOR = new PedometerTh450DataCreator();

    protected PedometerTh450Data(Parcel in) {
        super(in);
    }
}

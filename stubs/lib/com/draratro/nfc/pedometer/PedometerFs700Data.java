/*
 * Stand-in for the PedometerFs700Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerFs700Data extends PedometerData {

    public static final Parcelable.Creator<PedometerFs700Data> CREATOR = new PedometerFs700DataCreator();

    protected PedometerFs700Data(Parcel in) {
        super(in);
    }
}

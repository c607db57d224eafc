/*
 * Stand-in for the PedometerFs750Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerFs750Data extends PedometerData {

    public static final Parcelable.Creator<PedometerFs750Data> CREATOR = new PedometerFs750DataCreator();

    protected PedometerFs750Data(Parcel in) {
        super(in);
    }
}

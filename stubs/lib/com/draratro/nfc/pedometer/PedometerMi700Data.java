/*
 * Stand-in for the PedometerMi700Data class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerMi700Data extends PedometerData {

    public static final Parcelable.Creator<PedometerMi700Data> CREATOR = new PedometerMi700DataCreator();

    protected PedometerMi700Data(Parcel in) {
        super(in);
    }
}

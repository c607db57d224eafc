/*
 * Stand-in for the PedometerUw101NfcData class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerUw101NfcData extends PedometerData {

    public static final Parcelable.Creator<PedometerUw101NfcData> CREATOR = new PedometerUw101NfcDataCreator();

    protected PedometerUw101NfcData(Parcel in) {
        super(in);
    }
}

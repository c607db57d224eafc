/*
 * Stand-in for the PedometerUw201NfcData class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its creator is the tree's own; the stand-in carries the common step data only.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

public class PedometerUw201NfcData extends PedometerData {

    public static final Parcelable.Creator<PedometerUw201NfcData> CREATOR = new PedometerUw201NfcDataCreator();

    protected PedometerUw201NfcData(Parcel in) {
        super(in);
    }
}

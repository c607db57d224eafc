/*
 * Stand-in for the PedometerMtn210 class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its detector and creator are the tree's own; the device protocol is not, so the stand-in reads
 * nothing and reports that the model is not supported.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.NfcTagException;

public class PedometerMtn210 extends UnsupportedPedometer implements Parcelable {

    /**
     * The model's IDm is unknown; a null pattern matches no tag.
     */
    protected static final byte[] IDM_MATCH = null;

    public static final Parcelable.Creator<PedometerMtn210> CREATOR = new PedometerMtn210Creator();

    protected PedometerMtn210(NfcDynamicTag tag) {
        super(tag);
    }

    protected PedometerMtn210(Parcel in) {
        super(in);
    }

    public PedometerData[] readStepData() throws NfcTagException {
        throw notSupported();
    }
}

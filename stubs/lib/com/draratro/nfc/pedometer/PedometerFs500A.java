/*
 * Stand-in for the PedometerFs500A class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its detector and creator are the tree's own; the device protocol is not, so the stand-in reads
 * nothing and reports that the model is not supported.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.NfcTagException;

public class PedometerFs500A extends UnsupportedPedometer implements Parcelable {

    /**
     * The model's IDm is unknown; a null pattern matches no tag.
     */
    protected static final byte[] IDM_MATCH = null;

    public static final Parcelable.Creator<PedometerFs500A> CREATOR = new PedometerFs500ACreator();

    protected PedometerFs500A(NfcDynamicTag tag) {
        super(tag);
    }

    protected PedometerFs500A(Parcel in) {
        super(in);
    }

    public PedometerData[] readStepData() throws NfcTagException {
        throw notSupported();
    }
}

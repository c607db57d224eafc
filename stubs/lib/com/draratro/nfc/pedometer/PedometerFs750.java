/*
 * Stand-in for the PedometerFs750 class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its detector and creator are the tree's own; the device protocol is not, so the stand-in reads
 * nothing and reports that the model is not supported.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.NfcTagException;

public class PedometerFs750 extends UnsupportedPedometer implements Parcelable {

    /**
     * The model's IDm is unknown; a null pattern matches no tag.
     */
    protected static final byte[] IDM_MATCH = null;

    public static final Parcelable.Creator<PedometerFs750> CREATOR = new PedometerFs750Creator();

    protected PedometerFs750(NfcDynamicTag tag) {
        super(tag);
    }

    protected PedometerFs750(Parcel in) {
        super(in);
    }

    public PedometerData[] readStepData() throws NfcTagException {
        throw notSupported();
    }
}

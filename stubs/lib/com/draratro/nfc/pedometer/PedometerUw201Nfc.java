/*
 * Stand-in for the PedometerUw201Nfc class of the FeliCa NFC SDK, which is not in the tree and not served.
 * Its detector and creator are the tree's own; the device protocol is not, so the stand-in reads
 * nothing and reports that the model is not supported.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.NfcTagException;

public class PedometerUw201Nfc extends UnsupportedPedometer implements Parcelable {

    /**
     * The model's IDm is unknown; a null pattern matches no tag.
     */
    protected static final byte[] IDM_MATCH = null;

    public static final Parcelable.Creator<PedometerUw201Nfc> CREATOR = new PedometerUw201NfcCreator();

    protected PedometerUw201Nfc(NfcDynamicTag tag) {
        super(tag);
    }

    protected PedometerUw201Nfc(Parcel in) {
        super(in);
    }

    public PedometerData[] readStepData() throws NfcTagException {
        throw notSupported();
    }

    public PedometerData[] readDailyData() throws NfcTagException {
        throw notSupported();
    }

    public PedometerData[] readHourlyData(int days) throws NfcTagException {
        throw notSupported();
    }

    public PedometerData[] readLongDailyData(int days, boolean withHistory) throws NfcTagException {
        throw notSupported();
    }
}

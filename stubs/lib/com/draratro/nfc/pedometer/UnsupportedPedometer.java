/*
 * Stand-in for the pedometer device class of the FeliCa NFC SDK, which is not in the tree and not served.
 * The device protocols of the models built on it are unknown, so they read nothing and report
 * that the model is not supported.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * A pedometer model whose protocol is not known: every read fails with "not supported".
 */
abstract class UnsupportedPedometer extends NfcDynamicTag implements StepDataProvider, NfcDevice {

    UnsupportedPedometer(NfcDynamicTag tag) {
        super(tag);
    }

    UnsupportedPedometer(Parcel in) {
        super(in);
    }

    final NfcTagException notSupported() {
        return new NfcTagException(getDeviceName() + " is not supported");
    }

    @Override
    public PedometerData[] getStepData() {
        return new PedometerData[0];
    }

    @Override
    public String getDeviceId() {
        return NfcUtil.toHexString(getId());
    }

    @Override
    public String getDeviceName() {
        return getClass().getSimpleName();
    }
}

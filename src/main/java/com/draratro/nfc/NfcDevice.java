package com.draratro.nfc;

/**
 * A device that measurements are recorded from, named by its identifier and its name.
 */
public interface NfcDevice {

    String getDeviceId();

    String getDeviceName();
}

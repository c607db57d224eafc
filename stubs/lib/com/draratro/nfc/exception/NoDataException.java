/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc.exception;

/**
 * The device holds no data for the request.
 */
public class NoDataException extends NfcTagException {

    public NoDataException() {
        super();
    }

    public NoDataException(String message) {
        super(message);
    }
}

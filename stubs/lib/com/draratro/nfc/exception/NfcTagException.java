/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc.exception;

/**
 * Base of the checked errors a tag operation reports.
 */
public class NfcTagException extends Exception {

    public NfcTagException() {
        super();
    }

    public NfcTagException(String message) {
        super(message);
    }

    public NfcTagException(String message, Throwable cause) {
        super(message, cause);
    }
}

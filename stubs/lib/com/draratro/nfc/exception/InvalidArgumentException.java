/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc.exception;

/**
 * An argument is out of the range the device accepts.
 */
public class InvalidArgumentException extends NfcTagException {

    public InvalidArgumentException() {
        super();
    }

    public InvalidArgumentException(String message) {
        super(message);
    }
}

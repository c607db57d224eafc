/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc.exception;

/**
 * The device answered with a response that is too short, flagged as an error or fails its checksum.
 */
public class InvalidResponseException extends NfcTagException {

    public InvalidResponseException() {
        super();
    }

    public InvalidResponseException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc.util;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging and hex helpers for the tag classes.
 */
public final class NfcUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NfcUtil.class);

    private NfcUtil() {
    }

    /**
     * Logs the message at debug level, prefixed with the caller's tag.
     */
    public static void log(String tag, String msg) {
        LOG.debug("{}: {}", tag, msg);
    }

    /**
     * Two uppercase hex digits per byte, no separators; null gives "null".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }
}

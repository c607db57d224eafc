/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.draratro.nfc.util.NfcUtil;

import java.util.Arrays;

/**
 * Base of the device detectors: turns a FeliCa tag into an NfcDynamicTag, which each detector
 * wraps into its device class when the tag's IDm matches the device.
 */
public abstract class NfcDynamicTagDetector {

    /**
     * The device class this detector produces.
     */
    protected abstract Class getTagClass();

    /**
     * Runs the detection on a tag the NFC system handed in.
     *
     * @return the device, the plain NfcDynamicTag for an unknown FeliCa tag, or null for other tags
     */
    public NfcTag detect(Tag tag) {
        return tag != null ? detect(new NfcTag(tag)) : null;
    }

    /**
     * @return an NfcDynamicTag for a FeliCa tag, null for any other
     */
    protected NfcTag detect(NfcTag tag) {
        if (tag instanceof NfcDynamicTag) {
            return tag;
        }
        if (tag == null || tag.getTag() == null || NfcF.get(tag.getTag()) == null) {
            NfcUtil.log("NfcDynamicTagDetector", "not a FeliCa tag");
            return null;
        }
        return new NfcDynamicTag(tag);
    }

    /**
     * True if the tag's IDm starts with the pattern; a null pattern matches no tag.
     */
    protected static boolean matchIdm(NfcDynamicTag tag, byte[] pattern) {
        byte[] idm = tag.getId();
        return pattern != null && idm != null && idm.length >= pattern.length
                && Arrays.equals(Arrays.copyOf(idm, pattern.length), pattern);
    }

    /**
     * Called on each device right after it has been wrapped, before it is read.
     */
    protected void initTag(NfcTag tag) {
        NfcUtil.log("NfcDynamicTagDetector", "detected " + tag.getClass().getSimpleName()
                + " (" + getTagClass().getSimpleName() + ") IDm " + NfcUtil.toHexString(tag.getId()));
    }
}

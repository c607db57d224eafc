/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc;

import android.nfc.Tag;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag handed in by the NFC system, as the detectors receive it.
 */
public class NfcTag implements Parcelable {

    private final Tag mTag;

    public NfcTag(Tag tag) {
        mTag = tag;
    }

    /**
     * Wraps the same system tag as the given one.
     */
    protected NfcTag(NfcTag tag) {
        this(tag.mTag);
    }

    protected NfcTag(Parcel in) {
        mTag = in.readParcelable(Tag.class.getClassLoader());
    }

    public Tag getTag() {
        return mTag;
    }

    /**
     * The tag's identifier; for a FeliCa tag this is its 8-byte IDm.
     */
    public byte[] getId() {
        return mTag != null ? mTag.getId() : new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mTag, flags);
    }
}

package at.ac.valvorix.commons.droid.nfc.ndef;

import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Vendor-specific OOB record; instances are compared by MAC address only.
 */
public class SeldevoOob extends AbstractOob {

    public static final String MIME_TYPE = "application/vnd.seldevo.bt.oob";

    public static final Parcelable.Creator<SeldevoOob> CREATOR
        = new SeldevoOobCreator();

    /**
     * Compare if the MimeType matches a SeldevoOob
     * @return true iff the MimeType matches a seldevo OOB record
     */
    public static boolean matches(NdefRecord ndefRecord) {
        return (NdefRecord.TNF_MIME_MEDIA == ndefRecord.getTnf()
            && Arrays.equals(MIME_TYPE.getBytes(), ndefRecord.getType()));
    }

    protected SeldevoOob(String macAddress, String localName) {
        super(macAddress, localName);
    }

    /**
     * Get the content of this MimeTypeRecord as a String.
     */
    @Override
    public String getContentAsString() {
        return mMac;
    }

    @Override
    public NdefRecord getNdefRecord() {
        return getNdefRecord(MIME_TYPE, mMac, mLocalName);
    }

    @Override
    public boolean equals(Object other) {
        // Unlike AbstractOob, the local name is ignored here: only another SeldevoOob with the
        // same MAC is equal.
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }

        Class<?> otherClass = other.getClass();
        if (SeldevoOob.class == otherClass) {
            SeldevoOob oobBle = (SeldevoOob) other;
            return (mMac != null ? mMac.equals(oobBle.mMac) : null == oobBle.mMac);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the MAC only, to stay consistent with equals.
        return (mMac != null ? mMac.hashCode() : 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the MAC is parcelled, so the local name is null after a round trip through
        // SeldevoOobCreator.
        dest.writeString(mMac);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }
}

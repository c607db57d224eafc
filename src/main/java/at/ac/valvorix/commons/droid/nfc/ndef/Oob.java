package at.ac.valvorix.commons.droid.nfc.ndef;

import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Data structure representing the content of the Bluetooth OOB
 * initialization data.
 */
public class Oob extends AbstractOob {

    public static final String MIME_TYPE = "application/vnd.bluetooth.ep.oob";

    public static final Parcelable.Creator<Oob> CREATOR
        = new OobCreator();

    /**
     * Compare if the MimeType matches a {@link Oob}
     * @return true iff the MimeType matches a normal OOB record
     */
    public static boolean matches(NdefRecord ndefRecord) {
        // The type bytes are compared exactly, so this match is case-sensitive while create()
        // ignores case.
        return (NdefRecord.TNF_MIME_MEDIA == ndefRecord.getTnf()
            && Arrays.equals(MIME_TYPE.getBytes(), ndefRecord.getType()));
    }

    protected Oob(String macAddress, String localName) {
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
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the MAC, then the local name, as AbstractOob does; OobCreator reads both back in
        // that order.
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }
}

package at.ac.valvorix.commons.droid.nfc.ndef;

import android.nfc.NdefRecord;
import android.os.Parcelable;

/**
 * Something that has a record-specific MimeType that is known by the app.
 */
public interface MimeTypeRecord extends Parcelable {

    /**
     * @return Internal MimeType field.
     */
    String getMimeType();

    /**
     * Get the content of this MimeTypeRecord as a String. The contents will be
     * defined by the specific implementation class of this interface.
     *
     * @return MimeTypeRecord content as string
     */
    String getContentAsString();

    /**
     * @return {@link NdefRecord} object for this {@link MimeTypeRecord}
     */
    NdefRecord getNdefRecord();
}

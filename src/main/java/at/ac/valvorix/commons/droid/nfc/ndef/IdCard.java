package at.ac.valvorix.commons.droid.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import at.ac.valvorix.commons.droid.util.Credentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make an ID Card look like a MimeTypeRecord.
 */
public class IdCard implements MimeTypeRecord {

    private static final Logger LOG = LoggerFactory.getLogger(IdCard.class);

    public static final String MIME_TYPE = "application/vnd.ait.user";

    /**
     * A word character followed by 1 to 31 word characters, dots or hyphens, so a match is 2 to 32
     * characters long.
     */
    private static final Pattern WORD_CHAR = Pattern.compile("\\b[\\w][\\w.-]{1,31}\\b");

    /**
     * @param ndefRec A non-null NDEF record
     * @return Credentials holding the login name only, with an empty password
     */
    @Deprecated
    public static Credentials getLogin(NdefRecord ndefRec) {
        // The payload is decoded with the platform default charset. A payload with no match makes
        // group() throw IllegalStateException.
        Matcher matcher = WORD_CHAR.matcher(new String(ndefRec.getPayload()));
        matcher.find();
        return new Credentials(matcher.group(), "");
    }

    /**
     * This is the same test listUsername applies: MIME-media TNF and type bytes equal to
     * MIME_TYPE.
     */
    public static boolean isIdCard(NdefRecord ndefRec) {
        return (NdefRecord.TNF_MIME_MEDIA == ndefRec.getTnf()
                && Arrays.equals(MIME_TYPE.getBytes(), ndefRec.getType()));
    }

    /**
     * Attempt to parse an array of NdefMessages for username information
     * with the MIME type of application/vnd.ait.user. A username starts
     * with a word character, followed by 1 to 31 word characters, periods
     * or hyphens.
     *
     * @param allNdefMsgs A non-zero number of NDEF messages.
     * @param pin The PIN bytes, stored Base64 encoded as the password of the
     *            found {@link Credentials}.
     * @return The possible IDs found.
     */
    public static IdCard[] listUsername(NdefMessage[] allNdefMsgs, byte[] pin) {
        NdefRecord[] ndefRecs;
        List<IdCard> username = new ArrayList();
        for (NdefMessage msg : allNdefMsgs) {
            ndefRecs = msg.getRecords();
            for (NdefRecord ndefRec : ndefRecs) {

                if (NdefRecord.TNF_MIME_MEDIA == ndefRec.getTnf()
                        && Arrays.equals(MIME_TYPE.getBytes(), ndefRec.getType())) {

                    final String usernameLine = new String(ndefRec.getPayload());

                    LOG.debug("We've found a username mime in the NDEF msgs");

                    Matcher matcher = WORD_CHAR.matcher(usernameLine);
                    // Only the first match in each record is used; a record without a match is
                    // skipped without logging.
                    if (matcher.find()) {
                        String matchedUsername = matcher.group();
                        if (!TextUtils.isEmpty(matchedUsername)) {
                            LOG.debug("Found username on tag: " + matchedUsername);
                            // Every card found gets the same PIN as its password. Base64.DEFAULT
                            // ends the encoded text with a newline.
                            username.add(new IdCard(new Credentials(matchedUsername,
                                    Base64.encodeToString(pin, Base64.DEFAULT))));
                        } else {
                            LOG.warn("Empty username found on tag - ignoring");
                        }
                    }

                }
            }
        }
        // Returns an empty array when no record matched.
        return username.toArray(new IdCard[username.size()]);
    }

    private final Credentials credentials;

    public static final Parcelable.Creator<IdCard> CREATOR
            = new IdCardCreator();

    @Override
    public NdefRecord getNdefRecord() {
        // Always null; this type does not produce an NDEF record.
        return null;
    }

    @Override
    public String getContentAsString() {
        return credentials.getUsername();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the credentials are parcelled; IdCardCreator reads them back with IdCard's class
        // loader.
        dest.writeParcelable(credentials, 0);
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /* package */ IdCard(Credentials credentials) {
        // Rejecting null here lets every accessor dereference credentials without a check.
        if (credentials == null) {
            throw new IllegalArgumentException("Must not create an ID card w/ no credentials");
        }
        this.credentials = credentials;
    }
}

package at.ac.valvorix.diabcare.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.profile.BradatecService;
import app.bradatec.config.AppContext;

/**
 * Contract for the event provider. The URI and column names below must match the events table that
 * EventDatabaseHelper creates.
 */
public class EventContract  implements BaseColumns {
    private static final Logger LOG = LoggerFactory.getLogger(EventContract.class);

    /**
     * setResult compares incoming URIs against this authority and only updates those that match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.eventprovider/events");

    /**
     * The unique ID for a row.
     * <P>Type: TEXT (UUID)</P>
     */
    public static final String UUID = "uuid";

    /**
     * The type for a row.
     * <P>Type: TEXT (EventType)</P>
     */
    public static final String TYPE = "type";

    /**
     * The payload/content for a row.
     * <P>Type: TEXT (JSON string)</P>
     */
    public static final String PAYLOAD = "payload";


    /**
     * The status of a row.
     * <P>Type: TEXT (EventStatus)</P>
     */
    public static final String STATUS = "status";


    /**
     * The field for a result of an event.
     * <P>Type: TEXT (JSON string)</P>
     */
    public static final String RESULT = "result";


    /**
     * All known event types
     */
    public static enum EventType {
        /**
         * These two have no action name, so parseEventType never returns them.
         */
        NEW_FEEDBACK(null),
        NEW_CONFIG(null),
        RESET_APPLICATION("app.reset"),
        SEND_LOG("app.send-log"),
        CARE_PAUSE("care.pause"),
        CARE_RESUME("care.resume"),
        REQUEST_SYNC("app.sync"),
        PROFILE_FLUSH("profile.flush"),
        RESET_AAP("app.reset_aap");

        /**
         * The action name is the part after the "/" of an incoming action. The TYPE column stores
         * name() instead, which is why getLogTarget compares against name().
         */
        public final String actionName;
        EventType(String actionName) {this.actionName = actionName;}
    }


    /**
     * All know status of an event
     */
    public static enum EventStatus {
        /**
         * The event has been created and set into the queue
         */
        NEW,
        /**
         * The event has been detected and is in processing
         */
        PROCESSING,
        /**
         * The event has been fully processed and all is ok
         */
        DONE_OK,
        /**
         * The event has been processed and an error happened during processing
         */
        DONE_FAIL,

        /**
         * The result of the event has been confirmed
         */
        CONFIRMED;
    }


    /**
     * Provides help functions to get events
     */
    public static class EventHelper {

        /**
         * Values are fed to the verifier in this order. The signer must concatenate action, id and
         * reference in the same order, or verification fails.
         */
        private static final Collection<String> KEYS_TO_VERIFY = Arrays.asList("action", "id", "reference");


        /**
         * Returns the EventType corresponding to the given action string or null, if no appropriate EventType could be found
         */
        public static EventType parseEventType(String action) {

            // A null or empty action yields null without logging.
            if (!TextUtils.isEmpty(action)) {

                // Is it a intent, which is from our domain?
                String eventMimeType = "vnd.android.cursor.dir/vnd.ait.event";
                // The prefix becomes "vnd.ait.event". An action "vnd.ait.event/app.reset" maps to
                // RESET_APPLICATION.
                String eventPrefix = eventMimeType.substring(eventMimeType.indexOf("/") + 1);

                if (action.startsWith(eventPrefix)) {
                    LOG.debug("Got an event action");

                    // Strip the first part, so that we have the name of the event type
                    String typePart = action.substring(action.indexOf("/") + 1);
                    // If the action has no "/", typePart is the whole action, which matches no
                    // action name, so the method returns null.
                    for (EventType potType : EventType.values()) {
                        if (typePart.equals(potType.actionName)) {
                            return potType;
                        }
                    }
                } else {
                    LOG.warn("Got an action, which isn't a event type - ignoring: " + action);
                    return null;
                }
            }

            // Also reached when the prefix matches but no action name does.
            return null;
        }


        /**
         * Verifies the signature of an event based on the information in the generic signature part
         *
         * @param evt The event to verify
         * @throws SignatureException If the public key is missing, the event lacks mandatory
         *          values or the signature is not valid.
         */
        public static void  verifySignature(JSONObject evt) throws SignatureException {

            // Returns normally only when the signature verifies. Every failure, including an
            // absent public key, surfaces as SignatureException.
            String publicKeyString = getPublicKey();

            // --
            if (TextUtils.isEmpty(publicKeyString)) {
                throw new SignatureException("Unable to verify signature since we don't hold the public key");
            }

            // -- Strip the PEM header and footer
            publicKeyString = publicKeyString.replace("-----BEGIN PUBLIC KEY-----\n",  "");
            publicKeyString = publicKeyString.replace("-----END PUBLIC KEY-----",  "");

            // The checked crypto and JSON failures below are all rethrown as SignatureException,
            // so callers handle a single exception type.
            try {

                // -- Create the public key to verify the signature
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.DEFAULT)));

                System.out.println("Got public key: " + publicKey);

                // -- Create the util for doing the crypto ops
                Signature signature = Signature.getInstance("SHA512withRSA");
                signature.initVerify(publicKey);
                LOG.debug("Got signature for verification: " + signature);


                // -- Get the signature value
                String signValueEncoded = evt.getString("signature");
                // getString throws JSONException when "signature" is absent. It is rethrown below
                // as missing mandatory values.
                LOG.debug("Got signature value: " + signValueEncoded);

                // -- Iterate over all keys and add the key value to the signature op
                for (String keyToVerify : KEYS_TO_VERIFY) {
                    // Absent keys are skipped rather than rejected, so the signer must leave out
                    // the same fields.
                    if (evt.has(keyToVerify)) {
                        String gotValue = evt.getString(keyToVerify);
                        LOG.debug("Updating signature w/ key: '" + keyToVerify + "' = '" + gotValue + "'");

                        // Bytes use the platform default charset (UTF-8 on Android), which must
                        // match the signer's encoding.
                        signature.update(gotValue.getBytes());
                    }
                }

                boolean signatureOk = signature.verify(Base64.decode(signValueEncoded, Base64.NO_WRAP));
                if(!signatureOk) {
                    String errMsg = "Illegal signature in event '" + evt + "' -> Will ignore it";
                    LOG.error(errMsg);
                    throw new SignatureException(errMsg);
                }


            } catch (NoSuchAlgorithmException ex) {
                LOG.error("Cannot verify the signature of Bradatec Event - unsupported algorithm: " + ex);
                throw new SignatureException("Unable to verify signature due to unsupported algorithm", ex);
            } catch (InvalidKeySpecException ex) {
                LOG.error("Cannot verify the signature of Bradatec Event - invalid key spec: " + ex);
                throw new SignatureException("Unable to verify signature due to invalid key spec", ex);
            } catch (JSONException ex) {
                LOG.error("Cannot verify the signature of Bradatec Event: " + ex);
                throw new SignatureException("Unable to verify signature due to illegal json (not all mandatory values are available)", ex);
            } catch (InvalidKeyException ex) {
                LOG.error("Cannot verify the signature of Bradatec Event - invalid key: " + ex);
                throw new SignatureException("Unable to verify signature due to invalid key", ex);
            }
        }

        private static String getPublicKey() {
            // Uses the key of the currently selected service profile. The caller rejects an empty
            // one.
            return BradatecService.loadSelected().getPubKey();
        }

    }


    /**
     * Returns the log target from a SEND_LOG event's JSON payload, or null if the URI matches no
     * row. Throws IllegalArgumentException for a non-SEND_LOG event, an empty or invalid payload,
     * or a missing target.
     */
    public static String getLogTarget(Uri eventUri) throws IllegalArgumentException {

        String foundTarget = null;

        // -- Check if this is a loaded send-log event
        String[] projection = { EventContract.TYPE, EventContract.PAYLOAD};
        Cursor event = AppContext.getContext().getContentResolver().query(eventUri, projection, null, null, null );
        if(event.moveToFirst()){
            String eventType = event.getString(event.getColumnIndex(EventContract.TYPE));

            // TYPE holds the enum name, so the comparison is against SEND_LOG's name(), not its
            // action name.
            if(!eventType.equals(EventType.SEND_LOG.name())){
                event.close();
                throw new IllegalArgumentException("Tried to send a logfile caused by a non SEND_LOG event: " + eventUri );
            }

            String payload = event.getString(event.getColumnIndex(EventContract.PAYLOAD));
            event.close();

            // Check if the event provides the target of the log
            if(TextUtils.isEmpty(payload)){
                throw new IllegalArgumentException("Tried to send a logfile but SEND_LOG event has no payload to specify the target: " + eventUri);
            }

            try {
                JSONArray targetArr = new JSONArray(payload);
                // The first object with a "target" key wins, and the loop stops once one is found.
                // Example: [{"a":1},{"target":"/logs"}] gives "logs".
                for(int curObj = 0 ; foundTarget == null && curObj< targetArr.length() ; curObj++){
                    JSONObject someObj = targetArr.getJSONObject(curObj);
                    if(someObj.has("target")){
                        foundTarget = someObj.getString("target");
                        // Only a single leading slash is removed; "//x" becomes "/x".
                        if(foundTarget.startsWith("/")){
                            // A leading / points to the root ... strip it...
                            foundTarget = foundTarget.substring(1);
                        }
                    }
                }

                if(foundTarget == null){
                    throw new IllegalArgumentException("SEND_LOG event didn't specify the target: " + eventUri);
                }

            } catch (JSONException ex){
                throw new IllegalArgumentException("Tried to send a logfile but SEND_LOG event has invalid payload to specify the target: " + ex);
            }

        } else {
            event.close();
        }

        return foundTarget;

    }


    /**
     * Only STATUS changes; every other column keeps its value.
     */
    public static void markProcessing(Context ctx, Uri eventUri) {

        LOG.debug("Setting evt to processing: " + eventUri);
        ContentValues evt = new ContentValues();
        evt.put(EventContract.STATUS, EventStatus.PROCESSING.name());

        ctx.getContentResolver().update(eventUri, evt, null, null);

    }


    /**
     * Sets the result of an event.
     *
     * @param evtUri          The uri of the event on which the result should be set
     * @param resultStatus    The result status
     * @param resultContent   The result content (nullable)
     */
    public static void setResult(Uri evtUri, EventStatus resultStatus, String resultContent) {

        // Without a status there is nothing to write, so this fails before any URI check.
        if (resultStatus == null) {
            throw new IllegalArgumentException("Must provide a status for the update of event " + evtUri);
        }

        LOG.debug("Setting result of evt: " + evtUri + " to " + resultStatus.name());

        // - Only set the flags under our own authority
        if (evtUri != null && CONTENT_URI.getAuthority().equals(evtUri.getAuthority())) {
            ContentValues updatedEvent = new ContentValues();
            updatedEvent.put(EventContract.STATUS, resultStatus.name());

            // A null content writes NULL into RESULT and clears any earlier result.
            updatedEvent.put(EventContract.RESULT, resultContent);

            AppContext.getContext().getContentResolver().update(evtUri, updatedEvent, null, null);
        } else if (evtUri != null) {
            LOG.error("Tried to set the result of a not event: " + evtUri);
        }
    }

    public static String getUuid(Uri path){

        // Returns the empty string when the query gives no cursor or no row.
        String uuid = "";

        String[] column = new String[]{EventContract.UUID};
        Cursor eventCursor = AppContext.getContext().getContentResolver().query(path, column, null, null, null);
        if (eventCursor != null) {
            if (eventCursor.moveToFirst()){
                uuid = eventCursor.getString(0);
            }
            eventCursor.close();
        }
        return uuid;
    }
}

/*
 * Exercises the event provider through UserStatusCallback.handleEvents, which takes a status
 * object whose "event" array holds server events signed over their action, id and reference. The
 * helpers build that input: selectServiceWithKey registers and selects one service and stores its
 * RSA public key, event signs a single event, and status wraps events in order. Stored rows are
 * found by uuid through eventUri and read column by column with column. The tests follow a row's
 * status from NEW through PROCESSING to a result, and check that events failing the signature
 * check are kept as DONE_FAIL.
 */
package at.ac.valvorix.diabcare.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.bradatec.sync.task.UserStatusCallback;
import app.device.profile.BradatecService;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ServiceSelectionTable;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server events stored by the event provider, as the user status hands them in. */
@RunWith(RobolectricTestRunner.class)
public class EventProviderTest {

    /**
     * Every query, update and insert in these tests goes through this resolver of the test
     * application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void signedSendLogEventIsStoredOnceThenProcessedWithItsLogTarget() throws Exception {
        // The key has to be stored before handleEvents runs, since the signatures are checked
        // against it; the second test shows that without it an event ends as DONE_FAIL.
        KeyPair keys = selectServiceWithKey();
        // The params carry two objects, and the second names the target "/logs/evt-1"; params are
        // not part of the signed text.
        JSONObject sendLog = event(keys, "vnd.ait.event/app.send-log", "evt-1", "[{\"a\":1},{\"target\":\"/logs/evt-1\"}]");
        // Both events share the id evt-1, so the second is a duplicate; the later checks find the
        // first one's params, so the duplicate is dropped rather than written over the first.
        UserStatusCallback.handleEvents(status(sendLog, event(keys, "vnd.ait.event/app.send-log", "evt-1", "[]")));

        // Counting the whole table proves the duplicate left no second row.
        try (Cursor c = resolver.query(EventContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        Uri uri = eventUri("evt-1");
        // A stored event with a valid signature starts as NEW, and its action
        // "vnd.ait.event/app.send-log" is kept as the type SEND_LOG.
        assertEquals("NEW", column(uri, EventContract.STATUS));
        assertEquals("SEND_LOG", column(uri, EventContract.TYPE));

        EventContract.markProcessing(RuntimeEnvironment.getApplication(), uri);
        assertEquals("PROCESSING", column(uri, EventContract.STATUS));
        // The target "/logs/evt-1" from the params comes back without its leading slash, as
        // "logs/evt-1".
        assertEquals("logs/evt-1", EventContract.getLogTarget(uri));
        assertEquals("evt-1", EventContract.getUuid(uri));

        // setResult writes both the final status and the result text into the row.
        EventContract.setResult(uri, EventContract.EventStatus.DONE_OK, "sent");
        assertEquals("DONE_OK", column(uri, EventContract.STATUS));
        assertEquals("sent", column(uri, EventContract.RESULT));
    }

    @Test
    public void forgedOrUncheckableSignaturesFailAndOnlySendLogEventsHaveALogTarget() throws Exception {
        // This pair's public key is never stored, and at this point no service is selected at all.
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // With no key to check against, the event is still stored, but as DONE_FAIL.
        UserStatusCallback.handleEvents(status(event(otherKeys, "vnd.ait.event/care.pause", "evt-nokey", "")));
        assertEquals("DONE_FAIL", column(eventUri("evt-nokey"), EventContract.STATUS));

        KeyPair keys = selectServiceWithKey();
        JSONObject forged = event(otherKeys, "vnd.ait.event/care.pause", "evt-forged", "");
        // This event is signed with the right key, but its reference is changed after signing, so
        // the signed text no longer matches.
        JSONObject altered = event(keys, "vnd.ait.event/app.sync", "evt-altered", "");
        altered.put("reference", "another reference");
        // The three events are judged one by one: the two failures ahead of it do not stop evt-ok
        // from being stored as NEW.
        UserStatusCallback.handleEvents(status(forged, altered, event(keys, "vnd.ait.event/care.resume", "evt-ok", "")));
        assertEquals("DONE_FAIL", column(eventUri("evt-forged"), EventContract.STATUS));
        // The result column keeps the reason for the failure, here text naming SignatureException.
        assertTrue(column(eventUri("evt-forged"), EventContract.RESULT).contains("SignatureException"));
        assertEquals("DONE_FAIL", column(eventUri("evt-altered"), EventContract.STATUS));
        assertEquals("NEW", column(eventUri("evt-ok"), EventContract.STATUS));

        try {
            // Only SEND_LOG events have a log target; for any other type getLogTarget throws
            // IllegalArgumentException.
            EventContract.getLogTarget(eventUri("evt-ok"));
            fail("a care resume event names no log target");
        } catch (IllegalArgumentException expected) {
        }
        ContentValues again = new ContentValues();
        again.put(EventContract.UUID, "evt-ok");
        again.put(EventContract.TYPE, "SEND_LOG");
        again.put(EventContract.STATUS, "NEW");
        again.put(EventContract.PAYLOAD, "");
        // The uuid is unique in the table: inserting evt-ok a second time, even with another type,
        // returns null instead of a row uri.
        assertNull(resolver.insert(EventContract.CONTENT_URI, again));
    }

    /** The services as listed by the back end, one selected, its public key as the key download stores it. */
    private KeyPair selectServiceWithKey() throws Exception {
        // Each call creates a new RSA key pair, so keys from two calls never verify each other's
        // signatures.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BradatecService.storeServices(new JSONObject("{\"service\":[{\"service_url\":\"http://127.0.0.1:8080/\","
                + "\"active\":true,\"uid\":\"u1\",\"name\":\"care\"}]}"));
        ContentValues selected = new ContentValues();
        selected.put("selected", true);
        // The service is selected through its name as the last path segment, the "care" given in
        // the list above.
        resolver.update(Uri.withAppendedPath(ServiceSelectionTable.SERVICE_URI, "care"), selected, null, null);
        ContentValues key = new ContentValues();
        // Base64.DEFAULT breaks lines and ends the text with a newline, so the closing PEM line
        // starts on a line of its own.
        key.put("pub_key", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----");
        // Written to the selected service's uri, so the select step above has to come first.
        resolver.update(ServiceSelectionTable.SELECTED_URI, key, null, null);
        return keys;
    }

    /**
     * Signs the plain concatenation action + id + reference in UTF-8 with SHA512withRSA; for id
     * "evt-ok" the reference is "ref-evt-ok". The params and the signature field itself are not
     * covered, and NO_WRAP keeps the signature on one line.
     */
    private static JSONObject event(KeyPair keys, String action, String id, String params) throws Exception {
        JSONObject evt = new JSONObject().put("action", action).put("id", id).put("reference", "ref-" + id).put("params", params);
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(keys.getPrivate());
        signer.update((action + id + "ref-" + id).getBytes("UTF-8"));
        return evt.put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /**
     * Events end up in the "event" array in the order they are passed, which is the order
     * handleEvents sees them in.
     */
    private static JSONObject status(JSONObject... events) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject e : events) {
            list.put(e);
        }
        return new JSONObject().put("event", list);
    }

    /**
     * Looks up the row's _ID under the uuid path and returns the plain row uri built from it;
     * fails with the uuid as message when no row exists.
     */
    private Uri eventUri(String uuid) {
        try (Cursor c = resolver.query(EventContract.CONTENT_URI.buildUpon().appendPath("uuid").appendPath(uuid).build(),
                new String[] {EventContract._ID}, null, null, null)) {
            assertTrue(uuid, c.moveToFirst());
            return Uri.withAppendedPath(EventContract.CONTENT_URI, c.getString(0));
        }
    }

    /**
     * Returns the first row's value of the one requested column; the test fails when the uri
     * matches no row.
     */
    private String column(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}

/*
 * Processes the server's user status reply and stores what it contains. On success the body is
 * parsed, and its status object goes to three handlers in turn. The first inserts a newer client
 * configuration and starts its download. The second stores unseen NEW feedback reports. The third
 * stores incoming events after checking any signature. Observers for events and reports stay
 * registered only while these handlers run. Each handler catches its own JSON errors, so one bad
 * section does not stop the next. The notification handler is not called from onResponse; it
 * accepts either a wrapper holding a notify array or a single notification object.
 */
package app.bradatec.sync.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;
import app.events.DiabcareEventObserver;
import app.report.observer.ReportContentObserver;
import app.bradatec.sync.BradatecCallback;
import app.device.profile.DeviceConfig;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract;
import at.ac.valvorix.diabcare.provider.EventContract;

public class UserStatusCallback extends BradatecCallback {
    private static final Logger logger = LoggerFactory.getLogger(UserStatusCallback.class);

    /**
     * This one shared formatter both parses the server's created timestamp and formats dates for
     * the log.
     */
    private static final Iso8601Utils dateFormatter = Iso8601Utils.getInstance();


    public UserStatusCallback(Intent intent) {
      super(intent);
    }

    /**
     * Store/update remote configuration.
     *
     * @param root parent JSON object containing config information
     */
    public static void handleClientConfig(JSONObject root) {
        // Without a client_configuration key nothing is queried, inserted or downloaded.
        if (root.has("client_configuration")) {
            logger.debug("Found config information in status");
            Cursor c = null;
            try {
                JSONObject jo = root.getJSONObject("client_configuration");
                // The numeric id is turned into a string so it can be matched against remote_id
                // and appended to the config URI. A missing or non-numeric id throws
                // JSONException, which is caught below.
                String newRemoteId = Integer.toString(jo.getInt("id"));

                String newConfigCreated = jo.getString("created");

                ContentResolver cr = AppContext.getContext().getContentResolver();
                c = cr.query(DeviceConfigContract.ConfigTable.CONFIG_URI,
                        new String[]{"remote_id"},
                        "remote_id== ?",
                        new String[]{newRemoteId},
                        null);
                // Any existing row with this remote id means the config was handled before.
                // Repeated status polls therefore never insert or download it twice.
                int existingConfirm = c.getCount();
                if (existingConfirm > 0) {
                    logger.debug("We already know config {}", newRemoteId);
                } else {
                    logger.debug("New config detected: {}", newRemoteId);
                    DeviceConfig cfg = DeviceConfig.getInstance();

                    ContentValues value = new ContentValues();

                    Date currentConfigDate = cfg.getCreatedDate();

                    // EPOCH is the fallback, so an unparseable created value is treated as oldest.
                    // It is ignored unless the current config date is earlier still.
                    Date newConfigDate = DeviceConfig.EPOCH;
                    try {
                        newConfigDate = dateFormatter.parseDate(newConfigCreated);
                    } catch (IllegalArgumentException ilae) {
                        logger.error("Couldn't understand the created timestamp - assuming old config");
                    }

                    logger.debug("Updating config from {} -> {}",
                            dateFormatter.formatDate(currentConfigDate), dateFormatter.formatDate(newConfigDate));

                    // after() is strict, so a config created at exactly the current config's time
                    // is ignored as well.
                    if (newConfigDate.after(currentConfigDate)) {
                        value.put("status",
                                DeviceConfigContract.ConfigStatus.NEW.toString());
                        value.put("remote_id", newRemoteId);

                        // The row starts with NEW status, empty content and the server's created
                        // string. It is inserted before the download starts; for remote id 42 the
                        // download gets CONFIG_URI/42.
                        value.put("content", "");
                        value.put("created", newConfigCreated);
                        cr.insert(DeviceConfigContract.ConfigTable.CONFIG_URI, value);
                        new ConfigDownloadTask().execute(Uri.withAppendedPath(DeviceConfigContract.ConfigTable.CONFIG_URI, newRemoteId));
                    } else {
                        logger.warn("Ignoring configuration {} since we already using a more recent one {}",
                                newRemoteId, cfg.getRemoteId());
                    }
                }
            } catch (JSONException jex) {
                // A JSON error abandons this config entirely; finally still closes the cursor.
                logger.error("Invalid device config information: " + jex.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Store incoming events in database.
     *
     * @param root parent JSON object containing event information
     */
    public static void handleEvents(JSONObject root) {
        if (root.has("event")) {
            logger.debug("Found event information in status");
            try {
                JSONArray events = root.getJSONArray("event");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject o = events.getJSONObject(i);
                    // An unknown action gives null and only that event is skipped. A missing
                    // action, id or other JSON error ends the loop, so later events in the array
                    // are not stored.
                    EventContract.EventType type = EventContract.EventHelper.parseEventType(o.getString("action"));
                    if (type != null) {
                        String uuid = o.getString("id");
                        // Events without params are stored with an empty payload.
                        String params = "";
                        if (o.has("params")) {
                            params = o.getString("params");
                        }

                        logger.debug("Event detected: {}", uuid);
                        ContentValues e = new ContentValues();

                        // optString with a null fallback makes a missing field null. Verification
                        // runs only when both signature and reference are present; otherwise the
                        // event stays NEW unchecked.
                        String reference = o.optString("reference", null);
                        String signature = o.optString("signature", null);
                        // Status starts as NEW. A failed check replaces it with DONE_FAIL, because
                        // put overwrites the same key.
                        e.put("status", EventContract.EventStatus.NEW.name());
                        // check signature:
                        //- invalid signature or missing public key -> mark event as failed
                        //- valid signature - ok
                        if ((signature != null) && (reference != null)) {
                            logger.debug("We have a signed event - evaluate signature");
                            try {
                                // The whole JSON object is handed over. A missing public key
                                // surfaces as NotFoundException and a bad signature as
                                // SignatureException. Either way the event is still inserted, with
                                // DONE_FAIL and the exception text as result.
                                EventContract.EventHelper.verifySignature(o);
                            } catch (Resources.NotFoundException retex) {
                                logger.error("Ignoring event, since we don't have a public key to verify the signature: " +
                                        retex.getMessage() + " (" + retex.getCause() + ")");
                                e.put("status", EventContract.EventStatus.DONE_FAIL.name());
                                e.put("result", retex.toString());
                            } catch (SignatureException sex) {
                                logger.error("Ignoring event due to invalid signature: " +
                                        sex.getMessage() + " (" + sex.getCause() + ")");
                                e.put("status", EventContract.EventStatus.DONE_FAIL.name());
                                e.put("result", sex.toString());
                            }
                        }

                        e.put("uuid", uuid);
                        e.put("type", type.name());
                        e.put("payload", params);

                        Uri uri = AppContext.getContext().getContentResolver().
                                insert(EventContract.CONTENT_URI, e);
                        logger.debug("New event inserted in db: " + uri);
                        // When insert returns no URI, a change on the event table is announced so
                        // observers can process any events still NEW.
                        if (uri == null) {
                            logger.debug("Notify observer to handle all NEW events (if there are pending ones)...");
                            AppContext.getContext().getContentResolver().notifyChange(EventContract.CONTENT_URI, null);
                        }
                    } else {
                        logger.warn("unknown event type - ignoring");
                    }
                }
            } catch (JSONException jex) {
                logger.error("Ignoring invalid event information: {}", jex.getMessage());
            }
        }
    }


    /**
     * Process incoming feedback data.
     *
     * @param root parent JSON object containing feedback information
     */
    public static void handleFeedback(JSONObject root) {
        if (root.has("feedback")) {
            logger.debug("Found feedback information in status");
            if (root.has("feedback")) {
                // One cursor is reused across the loop. It is closed before each new query and
                // again in finally.
                Cursor c = null;
                try {
                    JSONArray feedback = root.getJSONArray("feedback");
                    for (int i = 0; i < feedback.length(); i++) {
                        logger.debug("Handling feedback {}", i);
                        JSONObject fo = feedback.getJSONObject(i);
                        // first check status:
                        //- if not NEW, ignore
                        //- check for remote id (if we already know about the feedback)
                        Reports.ReportStatus status = null;
                        try {
                            // The status text is upper-cased with Locale.US to match the enum
                            // constants. Catching Exception also covers a missing status or
                            // unknown value, which leaves status null and skips only that entry.
                            status = Reports.ReportStatus.valueOf(
                                    fo.getString("status").toUpperCase(Locale.US));
                        } catch (Exception e) {
                            logger.error("Ignoring feedback with undefined status: {}", e.getMessage());
                        }
                        // Only feedback the server marks NEW is stored; every other status is
                        // logged and dropped.
                        if ((status != null) && Reports.ReportStatus.NEW.equals(status)) {
                            String newRemoteId = Integer.toString(fo.getInt("id"));

                            ContentResolver cr = AppContext.getContext().getContentResolver();

                            // check if we are already aware of this report
                            Uri remoteIdLookupUri = ReportContract.ReportTable.REPORT_URI
                                    .buildUpon()
                                    .appendPath(newRemoteId)
                                    .build();
                            if (c != null) {
                                c.close();
                            }
                            // The lookup passes no selection, so the match rests on the remote id
                            // appended to REPORT_URI; id 7 queries REPORT_URI/7.
                            c = cr.query(remoteIdLookupUri,
                                    new String[]{"remote_id"},
                                    null,
                                    null,
                                    null);

                            int existingConfirm = c.getCount();
                            if (existingConfirm > 0) {
                                logger.debug("We already know this feedback");
                            } else {
                                logger.debug("New report detected w/ remoteid: " + newRemoteId);
                                // A missing created or subject throws JSONException, which stops
                                // processing of the remaining feedback entries.
                                String newReportCreated = fo.getString("created");
                                String newReportSubject = fo.getString("subject").trim();
                                ContentValues value = new ContentValues();
                                value.put("remote_id", newRemoteId);
                                value.put("status", Reports.ReportStatus.NEW.toString());
                                value.put("created", newReportCreated);
                                value.put("subject", newReportSubject);
                                cr.insert(ReportContract.ReportTable.REPORT_URI, value);
                            }
                        } else {
                            logger.error("No NEW report - will ignore");
                        }
                    }
                } catch (JSONException jex) {
                    logger.error("Invalid feedback information: " + jex.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    public static void handleNotifications(JSONObject notification) {
        // A null argument does nothing. An object holding notify is treated as a list, and each
        // element is handled recursively as its own notification.
        if (notification != null) {
            if (notification.has("notify")) {
                try {
                    JSONArray notify = notification.getJSONArray("notify");
                    for (int i = 0; i < notify.length(); i++) {
                        JSONObject single = notify.getJSONObject(i);
                        handleNotifications(single);
                    }
                } catch (JSONException jex) {
                    logger.error("Invalid notification array: " + jex);
                }
            } else {
                // An object with neither notify nor nuuid is dropped silently.
                if (notification.has("nuuid")) {
                    try {
                        ContentValues e = new ContentValues();
                        // nuuid and profile are required and trimmed; if either is missing,
                        // JSONException means nothing is inserted. ts is the local receipt time
                        // from Clock.
                        e.put("nuuid", notification.getString("nuuid").trim());
                        e.put("profile", notification.getString("profile").trim());
                        e.put("ts", Clock.now());
                        // expire and collapse are optional and are written only when present.
                        putTrimmedValue(notification, e, "expire", "expire");
                        putTrimmedValue(notification, e, "collapse", "collapse");
                        AppContext.getContext().getContentResolver().
                                insert(NotificationContract.NotificationEntry.CONTENT_URI, e);
                        logger.info("We've received a single notification object: " + e);
                    } catch (JSONException jex) {
                        logger.error("Invalid single notification object({}): {}", notification.toString(), jex);
                    }
                }
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // responseBody, used below, is read only after the base onResponse has run.
        super.onResponse(call, response);

        logger.debug("Handling user status response: " + responseBody);
        if (response.isSuccessful()) {
            // The observers are registered before the handlers insert rows, so they see those
            // changes. They are unregistered in finally, even when parsing fails.
            ContentObserver mce = DiabcareEventObserver.register();

            // The cast gives null a type, which tells the compiler which register overload to
            // call.
            ContentObserver syncHandle = ReportContentObserver.register((ResultReceiver) null);

            // store the information we got
            try {
                JSONObject jo = new JSONObject(responseBody);
                // The body must be a JSON object with a status object. Otherwise sendError reports
                // the request URL, and sendCompletion below still runs afterwards.
                JSONObject root = jo.getJSONObject("status");
                // The order is fixed: config first, then feedback, then events.
                handleClientConfig(root);
                handleFeedback(root);
                handleEvents(root);
            } catch (JSONException jex) {
                logger.error("Couldn't understand user status response from server - not a valid JSON string: " + jex.getMessage());
                sendError(jex, call.request().url().toString());
            } finally {
                DiabcareEventObserver.unregister(mce);
                ReportContentObserver.unregister(syncHandle);

            }

            sendCompletion();
        } else {
            // On an unsuccessful HTTP status only an error is sent, with no completion.
            sendError(null, null);
        }
    }

    /**
     * Store value from key in source object into destination object where
     * the value is stripped of leading and trailing whitespace before doing so.
     *
     * @param source source JSON object for the value
     * @param dest   destination ContentValues object for storage
     * @param key    key in source JSON object
     * @param column destination column name
     */
    private static void putTrimmedValue(JSONObject source, ContentValues dest, String key, String column) {
        // A missing key leaves the column unset. A value that cannot be read as a string is logged
        // and skipped.
        if (source.has(key)) {
            try {
                dest.put(column, source.getString(key).trim());
            } catch (JSONException jex) {
                logger.error("Invalid value for {} : {}", key, jex);
            }
        }
    }
}

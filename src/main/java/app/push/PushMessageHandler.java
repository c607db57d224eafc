/*
 * Processes one push payload by reading the bytes as UTF-8 text and parsing them as JSON. If that
 * fails, the text is decrypted with SecretCipher and parsed again. The "status" part of the
 * resulting object goes to four UserStatusCallback handlers, and each entry of "observation.data"
 * goes to MeasurementDownloadTask; after that a custom-profile download service is started. While
 * the payload is processed an event observer and a report observer are registered, and both are
 * released before handlePush returns.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.notification.CustomProfileDownloadService;

import app.crypto.SecretCipher;
import app.events.DiabcareEventObserver;
import app.bradatec.sync.task.MeasurementDownloadTask;
import app.bradatec.sync.task.UserStatusCallback;
import app.report.observer.ReportContentObserver;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushMessageHandler {

    // logger
    private static final Logger logger =
            LoggerFactory.getLogger(PushMessageHandler.class);
    /**
     * Held for the whole handler lifetime; used for decrypting payloads and for starting the
     * download service.
     */
    private final Context context;
    /**
     * Responsible for handling all pushes received and decrypting them as
     * appropriate.
     *
     * Users needs to provide a valid context, not leading to a memory leak
     *
     * @param c the context to use
     */
    public PushMessageHandler(Context c) {
        if (c == null) {
            throw new IllegalArgumentException("Must provide a valid context");
        }

        this.context = c;
    }

    private void handleStatus(JSONObject jso) {
        // A payload without "status" is skipped silently. The handlers run in a fixed order:
        // client config, feedback, events, notifications. A JSONException, such as "status" not
        // being an object, is only logged and does not make handlePush fail.
        if (jso.has("status")) {
            try {
                JSONObject status = jso.getJSONObject("status");
                UserStatusCallback.handleClientConfig(status);
                UserStatusCallback.handleFeedback(status);
                UserStatusCallback.handleEvents(status);
                UserStatusCallback.handleNotifications(status);
            } catch (JSONException e) {
                logger.error("Invalid status json received via push:" +
                        " " + jso);
            }
        }
    }

    public boolean handlePush(byte[] p) {

        logger.info("We received push message in thread: {}",
                Thread.currentThread().getId());

        // Registered before parsing so that content changes made by the handlers below are seen
        // while the push is processed. The report observer gets no receiver, so it sends no result
        // codes.
        ContentObserver eObs = DiabcareEventObserver.register();
        ContentObserver reportObs = ReportContentObserver.register((ResultReceiver) null);
        boolean success = false;

        try {
            logger.debug("decode it as uft-8 json");
            JSONObject ai = new JSONObject("{}");
            // Stays "{}" if decoding fails, which parses to an empty object; both handlers then
            // find nothing and the push still reports success.
            String payload = "{}";
            try {
                payload = new String(p, "UTF-8");
                logger.debug("Payload received: '" + payload + "'");

            } catch (UnsupportedEncodingException e) {
                logger.error("Couldn't decode the payload as utf-8");
            }

            JSONObject pl;
            try {
                pl = new JSONObject(payload);
                logger.debug("Got an unencrypted payload");
            } catch (JSONException e) {
                logger.debug("Maybe the payload is encrypted");
                String decrypted = SecretCipher.getInstance(context)
                        .decryptText(payload);

                // try to parse whatever we got
                pl = new JSONObject(decrypted);
            }
            logger.debug("pl: " + pl);

            handleStatus(pl);

            handleObservations(pl);

            // Set before the service start, so a refused service start (IllegalStateException,
            // caught below) still leaves the result true.
            success = true;
            Intent pid =
                    new Intent(context, CustomProfileDownloadService.class);
            pid.setAction("at.ac.valvorix.commons.notification.CustomProfileDownloadService.ACTION_DL_NEW");
            try {
                // From Android O on, background apps must use startForegroundService, and the
                // extra tells the service to promote itself; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pid.putExtra("at.ac.valvorix.commons.notification.CustomProfileDownloadService.EXTRA_START_FOREGROUND",
                            true);
                    context.startForegroundService(pid);
                    logger.debug("Custom profile DL started as foreground service");
                } else {
                    context.startService(pid);
                    logger.debug("Custom profile DL started as service");
                }
            } catch (IllegalStateException e) {
                logger.error("Couldn't download all new custom profiles in push" +
                        " handler: " + e);
            }

        } catch (JSONException e) {
            logger.error("Invalid JSON object - ignoring: " + e);
        }

        // Reached both after success and after an invalid JSON payload, so the two observers are
        // released in either case.
        DiabcareEventObserver.unregister(eObs);
        ReportContentObserver.unregister(reportObs);
        return success;

    }

    private void handleObservations(JSONObject pl) {
        logger.debug("handle observation status");
        if (pl.has("observation")) {
            try {
                JSONObject o = pl.getJSONObject("observation");
                logger.debug("Got an observation push message: " + o);
                JSONArray obsarray = o.getJSONArray("data");
                // The catch sits outside the loop, so one malformed entry stops processing of
                // every entry after it, while earlier entries have already been handled.
                for (int i = 0; i < obsarray.length(); i++) {
                    JSONObject observationdataobject = obsarray.getJSONObject(i);
                    MeasurementDownloadTask.handleBradatecStatus(observationdataobject);
                }
            } catch (JSONException e) {
                logger.error("Invalid observation json received via push: " +
                        e);
            }
        }
    }
}

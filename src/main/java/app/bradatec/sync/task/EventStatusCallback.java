/*
 * Provides the shared helpers for tasks that report an event's status to the backend. The event
 * URI is turned into a backend URL via the event's UUID, and /status/ is appended to it. The JSON
 * body carries either a confirmed or an ignored status. Subclasses supply doInBackground and post
 * what these helpers build.
 */
package app.bradatec.sync.task;

import android.net.Uri;
import android.os.ResultReceiver;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cache.report.Reports;
import app.net.headers.HttpUtils;
import at.ac.valvorix.diabcare.provider.EventContract;

/**
 * Base class for Task Confirm an Event
 */
abstract class EventStatusCallback extends SyncTask {
    private static final Logger logger = LoggerFactory.getLogger(EventStatusCallback.class);

    protected EventStatusCallback(ResultReceiver receiver) {
        super(receiver);
    }


    private URI buildEventUri(Uri eventUri) {
        String eventId = EventContract.getUuid(eventUri);
        String eventUrlStr =  HttpUtils.withTrailingSlash(baseUrl) +
                "api/v1/sensor/event/" + eventId;

        // Unlike the config task, no trailing slash is added here, so the status path is joined
        // directly after the UUID.
        return URI.create(eventUrlStr);
    }

    protected JSONObject buildStatusJson(boolean confirmation) {
        JSONObject atom = new JSONObject();
        try {
            // The boolean picks one of two report statuses; its name is lower-cased with Locale.US
            // so the text does not depend on the device locale.
            Reports.ReportStatus repStatus = confirmation ? Reports.ReportStatus.CONFIRMED : Reports.ReportStatus.IGNORED;
            atom.put("status", repStatus.toString().toLowerCase(Locale.US));
        } catch (JSONException e) {
            logger.error("Couldn't create JSON object for report confirmation");
        }
        return atom;
    }


    protected URI buildStatusUri(Uri reportUri) {
        URI reportsUri  = buildEventUri(reportUri);
        // For an event UUID abc, this yields the base URL plus api/v1/sensor/event/abc/status/.
        return URI.create(reportsUri.toString() + "/status/");
    }
}

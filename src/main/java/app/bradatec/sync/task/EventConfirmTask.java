/*
 * Confirms events on the backend, one POST per event URI. Each request goes to the event's status
 * endpoint, built by the base class, with a body whose confirmation flag is true. An
 * EventConfirmCallback, whose Intent carries the event URI, records the outcome. Nothing is
 * returned as a SyncResult.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import java.net.URI;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventConfirmTask extends EventStatusCallback {
    private static final Logger logger = LoggerFactory.getLogger(EventConfirmTask.class);

    public EventConfirmTask() {
        super(null);
    }

    @Override
    protected SyncResult doInBackground(Uri... uris) {
            saveThreadName();
            for(Uri u : uris) {
                Intent request = new Intent("ACTION_CONFIRM_EVT").setData(u);
                logger.debug("action confirm event: " + request.toUri(Intent.URI_INTENT_SCHEME));
                URI statusUri = buildStatusUri(u);
                HttpUrl statusUrl = HttpUrl.parse(statusUri.toString());
                // Passing true selects the CONFIRMED report status; false would select IGNORED.
                JSONObject atom = buildStatusJson(true);
                postJson(statusUrl, atom, new EventConfirmCallback(request));
                restoreThreadName();
        }
        return null;
    }
}

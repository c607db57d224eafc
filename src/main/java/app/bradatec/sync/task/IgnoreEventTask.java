/*
 * Marks events as ignored on the server. For each event URI it POSTs the JSON from
 * buildStatusJson(false) to the URL from buildStatusUri, both inherited from EventStatusCallback.
 * The response goes to an EventConfirmCallback bound to an ACTION_IGNORE_EVT intent carrying that
 * URI.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnoreEventTask extends EventStatusCallback {

    private static final Logger logger = LoggerFactory
            .getLogger(IgnoreEventTask.class);

    public IgnoreEventTask() {
        super(null);
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        saveThreadName();

        for (Uri eventUri : uris) {

            sendStatus(1);

            final Intent intent = new Intent("ACTION_IGNORE_EVT")
                    .setData(eventUri);
            logger.debug("action ignore event: " + intent.toUri(Intent.URI_INTENT_SCHEME));
            postJson(
                    HttpUrl.parse(buildStatusUri(eventUri).toString()),
                    buildStatusJson(false),
                    new EventConfirmCallback(intent)
            );

            restoreThreadName();
        }

        // Always returns null; each event's outcome is handled by its own callback.
        return null;

    }

}

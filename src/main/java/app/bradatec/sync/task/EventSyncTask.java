/*
 * Fetches server-side events for each given event URI, whose last path segment names the event
 * subtype (eventUri builds such URIs). doInBackground handles only the subtype "care": it sends a
 * GET to the sensor event endpoint with that subtype as the type query parameter and hands the
 * response to a CarePauseStatusResponseTask. Any other subtype is logged and skipped.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import app.net.headers.HttpUtils;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSyncTask extends SyncTask {

    private final static Logger LOG = LoggerFactory.getLogger(EventSyncTask.class);

    private static final Uri EVENT_URI = Uri.parse("kmc://event/");

    public EventSyncTask() {
        super(null);
    }

    /**
     * Utility method to create a correct event uri.
     * <code>eventSubType</code> may be 'care' for example.
     *
     * @param eventSubType the sub type appended to the event uri
     * @return the event uri for the given sub type
     */
    public static Uri eventUri(String eventSubType) {
        return EVENT_URI.buildUpon().appendPath(eventSubType).build();
    }

    private URI getListEventUrl(final String subtype) {
        // withTrailingSlash makes a base URL with or without a trailing slash end up as the same
        // .../api/v1/sensor/event/?type=care, instead of the relative path replacing the last base
        // segment.
        Uri.Builder intreg = Uri.parse(HttpUtils.withTrailingSlash(baseUrl) + "api/v1/sensor/event/").buildUpon().appendQueryParameter("type", subtype);
        Uri uri = intreg.build();

        LOG.debug(".getListEventUrl: " + uri);

        return URI.create(uri.toString());
    }

    @Override
    protected SyncResult doInBackground(Uri... params) {

        saveThreadName();

        for (final Uri uriToSync : params) {

            Intent i = new Intent("LIST_EVENT");
            i.setData(uriToSync);

            LOG.debug("action list event: " + uriToSync);

            String lastSegment = uriToSync.getLastPathSegment();

            LOG.debug("We are trying to get all the events with subtype: " + lastSegment);
            if ("care".equals(lastSegment)) {
                LOG.debug("we are looking for 'care' (pause/resume) types");

                executeGet(HttpUrl.parse(getListEventUrl(lastSegment).toString()), new CarePauseStatusResponseTask(i));

            } else {
                LOG.warn("Unknown event sub type while listing events - ignoring: {}", uriToSync);
            }

            restoreThreadName();
        }
        // Returns no SyncResult; the outcome of each request is handled by the response task
        // passed to executeGet.
        return null;
    }
}

/*
 * Queues observation-profile downloads. For each profile URI it builds an
 * api/v1/config/observation_profile URL from baseUrl and the URI's last path segment. It then
 * issues a GET handled by a ProfileDownloadTask bound to an ACTION_GET_PROFILE intent with that
 * URI.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.ResultReceiver;

import app.net.headers.HttpUtils;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileDownloadTask2 extends SyncTask {

    private static final Logger logger = LoggerFactory
            .getLogger(ProfileDownloadTask2.class);

    public ProfileDownloadTask2(ResultReceiver receiver) {
        super(receiver);
    }

    /**
     * Only the last path segment of the profile URI is used. A URI ending in "bp" appends
     * "api/v1/config/observation_profile/bp" to the slash-terminated base, and withTrailingSlash
     * is applied once more at the end. The segment is concatenated as a plain string.
     */
    private URI buildProfileUrl(Uri profileUri) {

        String url = baseUrl;

        url = HttpUtils.withTrailingSlash(url);

        url += "api/v1/config/observation_profile/";
        url += profileUri.getLastPathSegment();

        url = HttpUtils.withTrailingSlash(url);

        return URI.create(url);
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        saveThreadName();

        for (Uri profileUri : uris) {

            sendStatus(1);

            final Intent intent = new Intent("ACTION_GET_PROFILE")
                    .setData(profileUri);
            logger.debug("action dl profile: " + intent.toUri(Intent.URI_INTENT_SCHEME));
            HttpUrl requestUrl = HttpUrl.parse(buildProfileUrl(profileUri).toString());
            executeGet(requestUrl, new ProfileDownloadTask(intent));

            restoreThreadName();
        }

        return null;

    }

}

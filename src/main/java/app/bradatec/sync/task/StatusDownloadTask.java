/*
 * Requests the current user's status with one GET to baseUrl plus "api/v1/status/user/", handled
 * by a UserStatusCallback on an ACTION_GET_STATUS intent. The uris argument is not used and the
 * method returns null.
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

public class StatusDownloadTask extends SyncTask {

    private static final Logger logger = LoggerFactory
            .getLogger(StatusDownloadTask.class);

    public StatusDownloadTask() {
        super(null);
    }

    /**
     * The path constant already ends with a slash, so only the base needs withTrailingSlash.
     */
    private URI buildStatusUrl() {
        return URI.create(HttpUtils.withTrailingSlash(baseUrl) + "api/v1/status/user/");
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        saveThreadName();

        final Intent intent = new Intent("ACTION_GET_STATUS");

        final UserStatusCallback callback = new UserStatusCallback(intent);

        HttpUrl requestUrl = HttpUrl.parse(buildStatusUrl().toString());
        executeGet(requestUrl, callback);

        restoreThreadName();

        return null;
    }

}

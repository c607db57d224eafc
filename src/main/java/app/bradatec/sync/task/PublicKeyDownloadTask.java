/*
 * Fetches the server's public key with a single GET to baseUrl plus "api/v1/cert/". The response
 * goes to a PublicKeyResponseTask on a GET_PUBLIC_KEY intent. The uris argument is ignored and the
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

public class PublicKeyDownloadTask extends SyncTask {

    private static final Logger logger = LoggerFactory
            .getLogger(PublicKeyDownloadTask.class);

    public PublicKeyDownloadTask() {
        super(null);
    }

    /**
     * The path constant already ends with a slash, so withTrailingSlash is applied only to the
     * base, before appending.
     */
    private URI buildPublicKeyUrl() {

        String url = baseUrl;

        url = HttpUtils.withTrailingSlash(url);

        url += "api/v1/cert/";

        return URI.create(url);
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        logger.debug("Getting BRADATEC pub key if available");
        saveThreadName();

        final Intent intent = new Intent("GET_PUBLIC_KEY");
        HttpUrl requestUrl = HttpUrl.parse(buildPublicKeyUrl().toString());
        executeGet(requestUrl, new PublicKeyResponseTask(intent));

        restoreThreadName();

        return null;

    }

}

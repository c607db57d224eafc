/*
 * Downloads bookmark lists. For each URI passed to doInBackground, it builds a request URL and
 * issues a GET. The URL is relative to the account's baseUrl, or the URI is used as given when no
 * baseUrl is set. Each GET's response goes to a BookmarkListResponseTask that carries a
 * LIST_BOOKMARKS intent with that URI as data.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;

import app.net.headers.HttpUtils;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkListDownloadTask extends SyncTask {

    private static final Logger logger = LoggerFactory.getLogger(BookmarkListDownloadTask.class);

    public BookmarkListDownloadTask(ResultReceiver receiver) {
        super(receiver);
    }

    /**
     * Without a baseUrl, the path itself is parsed as the full URL. With one, a leading slash is
     * dropped before appending, so "/lists/5" is appended under the base as "lists/5". Both
     * results pass through withTrailingSlash before URI.create.
     */
    private URI buildBookmarkListUrl(String extraPath) {
        Uri url;
        if (TextUtils.isEmpty(baseUrl)) {
            logger.debug("No account - no backendUrl -> will use absolute URL but unauthenticated");
            url = Uri.parse(extraPath);
        } else {
            logger.debug("BackendUrl -> will use relative URL authenticated");
            url = Uri.parse(HttpUtils.withTrailingSlash(baseUrl)).buildUpon()
                    .appendEncodedPath(extraPath.startsWith("/") ? extraPath.substring(1) : extraPath)
                    .build();
        }
        logger.debug(".getListBookmarkUrl: " + url);
        return URI.create(HttpUtils.withTrailingSlash(url.toString()));
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        saveThreadName();

        // Each URI gets its own status update, intent and GET. The method itself returns null
        // whatever the outcome of the requests.
        for (Uri bookmarkPath : uris) {
            sendStatus(1);

            final Intent intent = new Intent("LIST_BOOKMARKS").setData(bookmarkPath);
            logger.debug("action list bookmark: " + bookmarkPath);
            final String bookmarkPathUrl = buildBookmarkListUrl(bookmarkPath.toString()).toString();
            HttpUrl requestUrl = HttpUrl.parse(bookmarkPathUrl);
            executeGet(requestUrl, new BookmarkListResponseTask(intent));

            restoreThreadName();
        }

        return null;

    }

}

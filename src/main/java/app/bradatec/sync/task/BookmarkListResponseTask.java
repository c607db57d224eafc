/*
 * Parses a bookmark-list response. On a successful HTTP status it reads the "bookmarks" array of
 * the JSON body and converts each element with Bookmark.create. The bookmarks are sent as a
 * parcelable list under EXTRA_LIST_BOOKMARK_RESULT. Malformed JSON or an unsuccessful status is
 * reported through sendError together with the request URL.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.os.Bundle;

import app.bradatec.sync.BradatecCallback;

import at.ac.valvorix.commons.droid.bradatec.bookmark.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkListResponseTask extends BradatecCallback {

    private static final Logger logger = LoggerFactory
            .getLogger(BookmarkListResponseTask.class);

    /**
     * Collects the converted bookmarks. The cast to ArrayList when filling the Bundle holds
     * because the field is created as an ArrayList. Every onResponse call on the same instance
     * adds to this one list.
     */
    private Collection<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkListResponseTask(Intent intent) {
        super(intent);
    }


    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        super.onResponse(call, response);
        logger.debug("Got bookmarks - parse json: " + responseBody);
        if (response.isSuccessful()) { // meaning we have a bookmark in the
            // body
            try {
                final JSONObject root = new JSONObject(responseBody);
                // getJSONArray throws JSONException when the key is missing or is not an array, so
                // such a body goes to the error branch. An empty array still sends a result,
                // holding an empty list.
                final JSONArray childBookmarksArray = root.getJSONArray("bookmarks");
                for (int idx = 0; idx < childBookmarksArray.length(); idx++) {
                    final JSONObject childBookmark = childBookmarksArray.getJSONObject(idx);
                    final Bookmark converted = Bookmark.create(childBookmark);
                    bookmarks.add(converted);
                }
                final Bundle result = new Bundle();
                result.putParcelableArrayList("EXTRA_LIST_BOOKMARK_RESULT", (ArrayList) bookmarks);

                sendResult(result);
            } catch (JSONException e) {

                logger.error("Invalid bookmark definition (invalid JSON)", e);
                sendError(e, call.request().url().toString());
            }
        } else {
            // The logger fills the {} placeholder with responseCode. sendError receives no
            // exception here, only the URL.
            final String message = "Couldn't download the list of bookmarks successfully! Response code {}";
            logger.error(message, responseCode);
            sendError(null, call.request().url().toString());
        }
    }
}

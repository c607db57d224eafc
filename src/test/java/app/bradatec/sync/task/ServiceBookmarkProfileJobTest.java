package app.bradatec.sync.task;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.commons.droid.bradatec.bookmark.Bookmark;
import app.device.profile.BradatecService;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import standin.backend.Backend;

/** The service list, a bookmark list, a generic GET and an observation profile, from the back end. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBookmarkProfileJobTest {

    private Backend backend;
    private final List<Bundle> results = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Posts to a main-looper Handler. Every result code is recorded in codes, but only code-3
     * bundles go into results, so results.get(n) is the (n+1)th task that returned code 3.
     */
    private final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            // Code 3 is the success case here. Any other code, such as the 2 of the error test,
            // appears only in codes.
            if (resultCode == 3) {
                results.add(resultData);
            }
        }
    };

    /**
     * backend is only assigned inside each test, so every test must start a back end before it can
     * fail.
     */
    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void loadsServicesBookmarksPagesAndProfiles() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        // Selecting "standin" makes the selected service point at this back end, and the next line
        // checks its URL.
        StartApp.selectService("standin");
        assertEquals(backend.url(), BradatecService.loadSelected().getServiceUri().toString());

        backend.addBookmark("/bookmarks/", "/info/", "About your care", "What we do");
        new BookmarkListDownloadTask(receiver).execute(Uri.parse("bookmarks")).get();
        StartApp.await(() -> results.size() == 1);
        ArrayList<Bookmark> bookmarks = results.get(0).getParcelableArrayList("EXTRA_LIST_BOOKMARK_RESULT");
        assertEquals("About your care", bookmarks.get(0).title);

        backend.addPage("/info/", "text/html", "<p>Your care team</p>");
        // The bookmark's target "/info/" is passed as it is, so the page must be registered under
        // that same path.
        new GenericGetTask(receiver).execute(Uri.parse(bookmarks.get(0).target)).get();
        StartApp.await(() -> results.size() == 2);
        assertEquals("<p>Your care team</p>", results.get(1).getString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE"));

        backend.addProfile("MY_DIARY", "{\"observation_profile\": []}");
        // The profile name goes in as the last path segment of the provider URI. The stored row is
        // then found by name = MY_DIARY.
        new ProfileDownloadTask2(receiver).execute(ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon()
                .appendPath("MY_DIARY").build()).get();
        StartApp.await(() -> results.size() == 3);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ObservationProfileContract.ProfileTable.CONTENT_URI,
                new String[] {"content"}, "name = ?", new String[] {"MY_DIARY"}, null)) {
            c.moveToFirst();
            assertEquals("{\"observation_profile\": []}", c.getString(0));
        }
    }

    @Test
    public void aListWithoutServiceEndsInAnError() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();

        // no service is selected: the list has no target URL
        new BookmarkListDownloadTask(receiver).execute(Uri.parse("bookmarks")).get();
        // With no service selected, the task reports code 2 and never adds a bundle to results.
        StartApp.await(() -> codes.contains(2));
    }
}

package at.ac.valvorix.diabcare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.Backend;

/**
 * The bookmarks that the config's bookmark list names are fetched from the service's back end
 * and listed; a picked bookmark's content is fetched and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksJobTest {

    @Test
    public void bookmarksAreListedAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend backend = new Backend();
        backend.addBookmark("/api/v1/bookmarks/", "/pages/salt/", "Less salt", "Why and how");
        backend.addPage("/pages/salt/", "text/html", "<p>Five grams a day.</p>");
        ContentValues service = new ContentValues();
        service.put("name", "care");
        service.put("uid", "care-1");
        service.put("name_verbose", "Care");
        service.put("uri", backend.url());
        service.put("active", 1);
        service.put("selected", 1);
        app.getContentResolver().insert(DeviceConfigContract.ServiceSelectionTable.SERVICE_URI, service);
        ContentValues config = new ContentValues();
        config.put("remote_id", "12");
        config.put("created", "2026-12-15T08:00:00Z");
        config.put("content", "{\"enabled_profile\":[],\"bookmarks\":{\"url\":\"/api/v1/bookmarks/\"}}");
        app.getContentResolver().insert(ConfigTable.CONFIG_URI, config);
        // The status is set by a second update on the config URI with remote id 12 appended,
        // addressing the row inserted just above.
        ContentValues downloaded = new ContentValues();
        downloaded.put("status", "DOWNLOADED");
        app.getContentResolver().update(Uri.withAppendedPath(ConfigTable.CONFIG_URI, "12"), downloaded, null, null);

        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Polls up to 200 times at 25 ms, about five seconds, running the main looper each round
        // so work posted from background loading reaches the adapter; it stops as soon as a row
        // appears.
        for (int i = 0; i < 200 && list.getListAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(1, list.getListAdapter().getCount());
        // The item's text puts the title on its first line, so only the part before the first
        // newline is compared.
        assertEquals("Less salt", list.getListAdapter().getItem(0).toString().split("\n")[0].trim());

        ListView view = list.getListView();
        // A fresh row view from the adapter serves as the clicked child at position 0, which runs
        // the list's item click listener.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        ShadowLooper.idleMainLooper();
        BookmarkActivity.BookmarkContentDialog dialog = (BookmarkActivity.BookmarkContentDialog) activity
                .getFragmentManager().findFragmentByTag(BookmarkActivity.BookmarkContentDialog.class.getName());
        assertNotNull(dialog);
        ViewSwitcher switcher = dialog.viewSwitcher;
        // Waits, again at most about five seconds, until the switcher shows a child other than 0,
        // which the next line takes to be the WebView.
        for (int i = 0; i < 200 && switcher.getDisplayedChild() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        WebView content = (WebView) switcher.getCurrentView();
        // The shadow records the last loadData call, so the HTML is checked as it was handed to
        // the web view.
        assertTrue(shadowOf(content).getLastLoadData().data.contains("Five grams a day."));
        backend.stop();
    }
}

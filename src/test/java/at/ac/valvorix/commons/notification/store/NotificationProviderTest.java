/*
 * Hands notification lists to UserStatusCallback.handleNotifications and checks the rows through
 * the notification content provider: listing by status, and update and delete by nuuid. The test
 * covers trimming of the nuuid, a status in the input that does not become the stored status, and
 * a re-sent notification that leaves PENDING without adding a row.
 */
package at.ac.valvorix.commons.notification.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.bradatec.sync.task.UserStatusCallback;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Questionnaire notifications kept by the notification provider, as the user status hands them in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Status listing uri: the base uri plus "status", with the wanted status appended as last
     * segment.
     */
    private final Uri byStatus = NotificationContract.CONTENT_URI.buildUpon().appendPath("status").build();

    @Test
    public void notificationsAreStoredNewThenPendingAndAResentOneStartsAgain() throws Exception {
        // The first nuuid has surrounding spaces; the second carries status DONE.
        UserStatusCallback.handleNotifications(new JSONObject("{\"notify\":["
                + "{\"nuuid\":\" n-1 \",\"profile\":\"weekly\",\"expire\":\"2026-12-20T00:00:00Z\"},"
                + "{\"nuuid\":\"n-2\",\"profile\":\"daily\",\"status\":\"DONE\"}]}"));
        // Both rows are NEW, so the DONE from the input was not stored as the status.
        assertEquals(2, count(Uri.withAppendedPath(byStatus, "NEW")));

        ContentValues pending = new ContentValues();
        pending.put("status", "PENDING");
        // The update matches one row by the trimmed nuuid, so the spaces were dropped on insert.
        assertEquals(1, resolver.update(Uri.withAppendedPath(NotificationEntry.CONTENT_URI, "n-1"), pending, null, null));
        try (Cursor c = resolver.query(Uri.withAppendedPath(byStatus, "PENDING"), new String[] {"nuuid", "profile", "expire"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("n-1", c.getString(0));
            assertEquals("weekly", c.getString(1));
            assertEquals("2026-12-20T00:00:00Z", c.getString(2));
        }

        // Handed in again, here as a bare object, n-1 leaves PENDING and no third row appears.
        UserStatusCallback.handleNotifications(new JSONObject("{\"nuuid\":\"n-1\",\"profile\":\"weekly\"}"));
        assertEquals(0, count(Uri.withAppendedPath(byStatus, "PENDING")));
        assertEquals(2, count(NotificationEntry.CONTENT_URI));

        // The selection removes only n-2; n-1 is still found by its own uri.
        assertEquals(1, resolver.delete(NotificationEntry.CONTENT_URI, "nuuid = ?", new String[] {"n-2"}));
        assertEquals(1, count(Uri.withAppendedPath(NotificationEntry.CONTENT_URI, "n-1")));
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // Row count of whatever the uri lists, with all columns.
            return c.getCount();
        }
    }
}

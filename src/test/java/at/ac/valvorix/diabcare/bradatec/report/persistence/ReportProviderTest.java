/*
 * Inserts one report through the content resolver and reads it back by the URI that insert
 * returns, which is the report URI with the remote id appended: remote_id r-1 gives the report URI
 * followed by /r-1.
 */
package at.ac.valvorix.diabcare.bradatec.report.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reports kept by the report provider that the manifest registers, keyed by remote id. */
@RunWith(RobolectricTestRunner.class)
public class ReportProviderTest {

    @Test
    public void insertedReportIsFoundByItsRemoteId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("remote_id", "r-1");
        values.put("subject", "Weekly report");
        values.put("status", "NEW");
        values.put("created", "2026-12-01T10:00:00Z");

        // The returned URI is keyed by the inserted remote_id, not by a database row number.
        Uri uri = resolver.insert(ReportContract.ReportTable.REPORT_URI, values);
        assertEquals(Uri.withAppendedPath(ReportContract.ReportTable.REPORT_URI, "r-1"), uri);

        // try-with-resources closes the cursor even when an assertion fails; moveToFirst is false
        // on an empty result.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Weekly report", c.getString(c.getColumnIndexOrThrow("subject")));
        }
    }
}

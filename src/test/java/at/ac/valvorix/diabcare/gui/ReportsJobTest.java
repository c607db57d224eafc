/*
 * Follows a report from its stored row to its confirmation. A row inserted with status DOWNLOADED
 * must appear in ReportCardActivity's list, and tapping it must start ReportDialogActivity with
 * the report's URI. The dialog activity is then built from exactly that recorded intent; it shows
 * the subject, loads the report file into its WebView, and on confirm finishes and sets the row's
 * status to VIEWED.
 */
package at.ac.valvorix.diabcare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract.ReportTable;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A downloaded report is listed, opens in the report dialog and is marked VIEWED on confirm. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {

    @Test
    public void listedReportOpensAndIsConfirmed() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("remote_id", "17");
        values.put("subject", "Your blood pressure");
        values.put("status", "DOWNLOADED");
        values.put("created", "2026-12-01T10:00:00Z");
        values.put("body", "<p>Please take it twice a day.</p>");
        values.put("contentType", "text/html; charset=utf-8");
        // remote_id 17 becomes the last path segment of the report URI that the list is expected
        // to open.
        resolver.insert(ReportTable.REPORT_URI, values);

        ReportCardActivity list = Robolectric.buildActivity(ReportCardActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(android.R.id.list);
        // Without a measure and layout pass the RecyclerView binds no rows, so getChildAt would
        // return null; measure(0, 0) passes unspecified specs and layout gives it a 480 by 800
        // frame.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals(1, recycler.getAdapter().getItemCount());
        TextView subject = recycler.getChildAt(0).findViewById(R.id.report_subject);
        assertEquals("Your blood pressure", subject.getText().toString());

        recycler.getChildAt(0).performClick();
        // Under Robolectric the started activity is only recorded, not run, so the intent is taken
        // from the shadow and launched by hand below.
        Intent open = shadowOf(list).getNextStartedActivity();
        Uri reportUri = Uri.withAppendedPath(ReportTable.REPORT_URI, "17");
        assertEquals(reportUri, open.getData());

        ReportDialogActivity dialog = Robolectric.buildActivity(ReportDialogActivity.class, open).setup().get();
        assertEquals("Your blood pressure",
                ((TextView) dialog.findViewById(R.id.report_dlg_subject)).getText().toString());
        // The WebView is expected to load a URL ending in the remote id plus .html, here 17.html,
        // instead of the body string.
        assertTrue(shadowOf((android.webkit.WebView) dialog.findViewById(R.id.report_dlg_content))
                .getLastLoadedUrl().endsWith("17.html"));

        dialog.findViewById(R.id.report_dlg_bt_confirm).performClick();
        // Runs the work posted by the confirm click before the test checks that the dialog
        // finished and the row reads VIEWED.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        try (Cursor c = resolver.query(reportUri, new String[] {"status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("VIEWED", c.getString(0));
        }
    }
}

package at.ac.valvorix.diabcare.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bradatec.sync.task.ConfirmReportTask;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;
import standin.backend.Backend;

/** The report sync adapter lists the feedback, downloads the new report and notifies; the report is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ReportSyncJobTest {

    /**
     * Assigned by each test and stopped after it.
     */
    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void downloadsNotifiesAndConfirmsReports() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        long id = backend.addReport("4711", "Your week", "text/html", "<p>Well done</p>");
        // The path segment is the back end's id; the row inserted with remote_id 99 below is
        // likewise read at /99.
        Uri report = ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath(Long.toString(id)).build();

        StartApp.runSync(ReportSyncService.class, "at.ac.valvorix.herzmobil2.reportprovider");
        // The download finishes after runSync returns, so the test waits for the status instead of
        // reading it once.
        StartApp.await(() -> "DOWNLOADED".equals(column(report, "status")));
        assertEquals("Your week", column(report, "subject"));
        // startsWith leaves room for parameters after the media type.
        assertTrue(column(report, "contentType").startsWith("text/html"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // a second sync finds nothing new
        StartApp.runSync(ReportSyncService.class, "at.ac.valvorix.herzmobil2.reportprovider");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ReportContract.ReportTable.REPORT_URI,
                null, null, null, null)) {
            // A report already downloaded is not stored again, so the table keeps one row.
            assertEquals(1, c.getCount());
        }

        // a report the back end does not know stays unconfirmed
        ContentValues withdrawn = new ContentValues();
        // An id the back end has no report for, so confirming it gets a 404 answer.
        withdrawn.put("remote_id", 99);
        withdrawn.put("status", "DOWNLOADED");
        withdrawn.put("subject", "Withdrawn");
        withdrawn.put("created", "2026-12-01T10:00:00.000+00:00");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ReportContract.ReportTable.REPORT_URI, withdrawn);
        Uri unknown = ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath("99").build();
        // get waits for the task itself; the log is still awaited because the request's entry may
        // come later.
        new ConfirmReportTask().execute(unknown).get();
        StartApp.await(() -> backend.log().contains("POST /api/v1/feedback/99/status/ -> 404"));
        // After the 404 the local status is not moved to CONFIRMED.
        assertEquals("DOWNLOADED", column(unknown, "status"));

        new ConfirmReportTask().execute(report);
        StartApp.await(() -> "CONFIRMED".equals(column(report, "status")));
        // The back end's own feedback entry is now marked confirmed as well.
        assertEquals("confirmed", backend.patient("4711").feedback.get(0).getString("status"));
    }

    @Test
    public void aReportAlreadyViewedKeepsItsStatusWhenDownloaded() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        long id = backend.addReport("4711", "Your week", "text/html", "<p>Well done</p>");
        // viewed on an earlier installation
        backend.patient("4711").feedback.get(0).put("status", "viewed");
        Uri report = ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath(Long.toString(id)).build();

        StartApp.runSync(ReportSyncService.class, "at.ac.valvorix.herzmobil2.reportprovider");
        // The status never becomes DOWNLOADED here, so a stored content type shows that the
        // download is done.
        StartApp.await(() -> column(report, "contentType") != null);
        // The status taken from the back end wins over DOWNLOADED.
        assertEquals("VIEWED", column(report, "status"));
    }

    /**
     * Returns null while the row does not exist yet, so the awaited checks can poll before the
     * download.
     */
    private static String column(Uri uri, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

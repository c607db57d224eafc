package app.bradatec.sync.task;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;
import at.ac.valvorix.diabcare.provider.EventContract;
import standin.backend.Backend;

/** The user status pull brings in the new config, the new report and the events (signature checked). */
@RunWith(RobolectricTestRunner.class)
public class UserStatusJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void pullsConfigReportsAndSignedEvents() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        // get() blocks until the key download is done, so the status pull that follows runs with
        // the key already fetched.
        new PublicKeyDownloadTask().execute().get();
        int config = backend.addConfig("4711", "{}");
        long report = backend.addReport("4711", "Your week", "text/plain", "Well done");
        String event = backend.addEvent("4711", "profile.flush", null);

        new StatusDownloadTask().execute().get();
        StartApp.await(() -> count(ReportContract.ReportTable.REPORT_URI, "remote_id = ?", Long.toString(report)) == 1);
        assertEquals(1, count(DeviceConfigContract.ConfigTable.CONFIG_URI, "remote_id = ?", Integer.toString(config)));
        // The event must be stored, but not in status DONE_FAIL.
        assertEquals(0, count(EventContract.CONTENT_URI, "uuid = ? AND status = 'DONE_FAIL'", event));
        assertEquals(1, count(EventContract.CONTENT_URI, "uuid = ?", event));

        // a second pull adds nothing twice
        new StatusDownloadTask().execute().get();
        // The condition is true at once, so this wait ends on its first check. The counts that
        // follow are read straight after the second pull.
        StartApp.await(() -> true);
        assertEquals(1, count(EventContract.CONTENT_URI, "uuid = ?", event));
        assertEquals(1, count(DeviceConfigContract.ConfigTable.CONFIG_URI, "remote_id = ?", Integer.toString(config)));
    }

    /**
     * Runs a query with a null projection and exactly one selection argument, so the selection
     * must hold exactly one "?". Returns the number of matching rows.
     */
    static int count(Uri uri, String selection, String arg) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, new String[] {arg}, null)) {
            return c.getCount();
        }
    }
}

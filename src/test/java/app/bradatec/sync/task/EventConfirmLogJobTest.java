/*
 * Exercises backend events, each looked up locally by the uuid that addEvent returns. A send-log
 * event whose target is a sensor log path is fetched by a status download. The app then uploads a
 * zip archive to that path and confirms the event both on the backend and locally. The test
 * unpacks the archive and checks that app.log holds a line logged at startup. A second event,
 * app.reset, is fetched and left PROCESSING; IgnoreEventTask, given its content URI, makes the
 * backend mark the event "ignored".
 */
package app.bradatec.sync.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.provider.EventContract;
import standin.backend.Backend;

/** A send-log event uploads the log archive, the app's log file in it, to its target and is confirmed; an event can be ignored. */
@RunWith(RobolectricTestRunner.class)
public class EventConfirmLogJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void sendsLogConfirmsAndIgnoresEvents() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        Backend.Patient patient = backend.patient("4711");
        new PublicKeyDownloadTask().execute().get();
        // The payload's target path is the key later used to read the upload from the patient's
        // uploads.
        String sendLog = backend.addEvent("4711", "app.send-log", "[{\"target\": \"/api/v1/sensor/log/4711/\"}]");

        new StatusDownloadTask().execute().get();
        // Index 0 is the send-log event, the first one added for this patient.
        StartApp.await(() -> "confirmed".equals(patient.events.get(0).optString("status")));
        StartApp.await(() -> "CONFIRMED".equals(status(sendLog)));
        byte[] zip = patient.uploads.get("/api/v1/sensor/log/4711/");
        String log = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Walks every zip entry and keeps the text of the entry named app.log.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if ("app.log".equals(entry.getName())) {
                    log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // the app's log file, with what the app logged when it started
        assertTrue(log, log != null && log.contains("app.crash.App - Ensuring background reader jobs are scheduled"));

        String reset = backend.addEvent("4711", "app.reset", null);
        new StatusDownloadTask().execute().get();
        // The reset event must be in PROCESSING before it is ignored.
        StartApp.await(() -> "PROCESSING".equals(status(reset)));
        new IgnoreEventTask().execute(eventUri(reset)).get();
        StartApp.await(() -> true);
        assertEquals("ignored", patient.events.get(0).getString("status"));
    }

    private static Uri eventUri(String uuid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventContract.CONTENT_URI,
                new String[] {"_id"}, "uuid = ?", new String[] {uuid}, null)) {
            // The row's _id, appended to the content URI, gives the single-event URI that
            // IgnoreEventTask takes.
            c.moveToFirst();
            return EventContract.CONTENT_URI.buildUpon().appendPath(c.getString(0)).build();
        }
    }

    static String status(String uuid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventContract.CONTENT_URI,
                new String[] {"status"}, "uuid = ?", new String[] {uuid}, null)) {
            // Null when no event with this uuid exists, so await keeps polling.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

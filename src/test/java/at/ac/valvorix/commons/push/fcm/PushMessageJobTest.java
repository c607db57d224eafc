/*
 * Checks that one push message brings an observation's final sync status, a new report and a new
 * notification, and starts the profile download service. The test activates the app against a
 * backend object and uploads a glucose observation while that backend defers processing, so the
 * status stays ACCEPTED. It then processes the upload, adds a report and a notification on the
 * backend side, and hands the push payload to the messaging service.
 */
package at.ac.valvorix.commons.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bradatec.sync.task.PublicKeyDownloadTask;
import at.ac.valvorix.commons.notification.CustomProfileDownloadService;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;
import at.ac.valvorix.diabcare.sync.MeasurementUploadJobTest;
import at.ac.valvorix.diabcare.sync.ObservationSyncService;
import standin.backend.Backend;

/** A push from the back end brings the status (reports, questionnaire notifications) and the observation states. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void pushUpdatesObservationsReportsAndNotifications() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        Application app = RuntimeEnvironment.getApplication();
        new PublicKeyDownloadTask().execute().get();
        // Uploads stay unprocessed, so the first sync can only reach ACCEPTED and the later push
        // is what moves it to OK.
        backend.deferProcessing = true;
        MeasurementUploadJobTest.glucose("push-1", "120").persist();
        StartApp.runSync(ObservationSyncService.class, "at.ac.valvorix.herzmobil2.observationprovider");
        assertEquals("ACCEPTED", MeasurementUploadJobTest.syncStatus("push-1"));
        backend.process("4711");
        long report = backend.addReport("4711", "Your week", "text/plain", "Well done");
        String nuuid = backend.addNotification("4711", "MY_DIARY");
        // Clears earlier started services, so getNextStartedService below sees one started while
        // the push is handled.
        shadowOf(app).clearStartedServices();

        // startCommand passes flags 0 and start id 1; the intent carries the backend's payload for
        // the activated account.
        Robolectric.buildService(KmcFcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("payload", backend.pushPayload("4711"))).create().startCommand(0, 1);
        StartApp.await(() -> true);
        assertEquals("OK", MeasurementUploadJobTest.syncStatus("push-1"));
        assertEquals(1, count(ReportContract.ReportTable.REPORT_URI, "remote_id = ?", Long.toString(report)));
        assertEquals(1, count(at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry.CONTENT_URI,
                "nuuid = ?", nuuid));
        Intent download = shadowOf(app).getNextStartedService();
        assertNotNull(download);
        assertEquals(CustomProfileDownloadService.class.getName(), download.getComponent().getClassName());
    }

    /**
     * Counts rows matching a selection with one argument.
     */
    private static int count(android.net.Uri uri, String selection, String arg) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, new String[] {arg}, null)) {
            return c.getCount();
        }
    }
}

package at.ac.valvorix.diabcare.sync;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;
import standin.backend.Backend;

/**
 * The observation sync adapter lists the back end's observations, updates accepted ones and
 * fetches those it lacks, halving its window when the list is too long.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationDownSyncJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void fetchesMissingAndUpdatesAcceptedMeasurements() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        backend.addPatient("4711", "1234");
        StartApp.selectService("standin");
        StartApp.activate("4711", "1234");
        backend.deferProcessing = true;
        MeasurementUploadJobTest.glucose("down-1", "111").persist();
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        assertEquals("ACCEPTED", MeasurementUploadJobTest.syncStatus("down-1"));

        // the back end completes it: the next sync takes its status
        backend.process("4711");
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        assertEquals("OK", MeasurementUploadJobTest.syncStatus("down-1"));

        // the device lost its data: the sync fetches the measurement back from the back end
        RuntimeEnvironment.getApplication().getContentResolver().delete(ObservationContract.CONTENT_URI, null, null);
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        assertEquals("OK", MeasurementUploadJobTest.syncStatus("down-1"));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ObservationEntry.CONTENT_URI,
                new String[] {"value"}, "value = ?", new String[] {"111"}, null)) {
            assertEquals(1, c.getCount());
        }

        // too many for one answer (413): the sync halves its window and fetches each half
        backend.deferProcessing = false;
        MeasurementUploadJobTest.glucose("down-2", "112", 20 * 24).persist();
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().delete(ObservationContract.CONTENT_URI, null, null);
        backend.listLimit = 1;
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        StartApp.await(() -> "OK".equals(MeasurementUploadJobTest.syncStatus("down-1"))
                && "OK".equals(MeasurementUploadJobTest.syncStatus("down-2")));
    }
}

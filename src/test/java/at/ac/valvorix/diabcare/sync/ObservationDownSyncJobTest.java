package at.ac.valvorix.diabcare.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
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

    /** Device ids cached by an earlier test in this JVM name rows of its database, not of this one. */
    @Before
    public void forgetDevices() {
        MeasurementHelper.evictDeviceCaches();
    }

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

    @Test
    public void skipsAMeasurementWithoutValidity() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        MeasurementUploadJobTest.glucose("down-3", "113").persist();
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        backend.patient("4711").observations.get("down-3").body.getJSONObject("meta_data").remove("validity");

        // the device lost its data; the back end's copy lacks the validity
        RuntimeEnvironment.getApplication().getContentResolver().delete(ObservationContract.CONTENT_URI, null, null);
        StartApp.runSync(ObservationSyncService.class, MeasurementUploadJobTest.AUTHORITY);
        assertTrue(backend.log().contains("GET /api/v2/observations/down-3/ -> 200"));
        assertNull(MeasurementUploadJobTest.syncStatus("down-3"));
    }
}

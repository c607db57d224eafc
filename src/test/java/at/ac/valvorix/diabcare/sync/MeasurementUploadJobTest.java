package at.ac.valvorix.diabcare.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.VendorDimension;
import app.device.X73DeviceInfo;
import standin.backend.Backend;

/** The observation sync adapter PUTs each new measurement; its sync status follows the back end's answer. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementUploadJobTest {

    /**
     * Authority handed to StartApp.runSync, and used as well by the down sync tests in this
     * package.
     */
    static final String AUTHORITY = "at.ac.valvorix.herzmobil2.observationprovider";
    /**
     * Assigned by each test and stopped after it, so the back end of one test does not outlive it.
     */
    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void uploadsNewMeasurementsAndKeepsTheirStatus() throws Exception {
        // The order matters: the patient must exist on the back end before activation with the
        // same number and code, and the service must be selected first.
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        Backend.Patient patient = backend.addPatient("4711", "1234");
        StartApp.selectService("standin");
        StartApp.activate("4711", "1234");

        glucose("up-1", "101").persist();
        StartApp.runSync(ObservationSyncService.class, AUTHORITY);
        // OK means the back end took and processed the measurement on upload.
        assertEquals("OK", syncStatus("up-1"));
        Backend.Observation sent = patient.observations.get("up-1");
        // The stored body names the glucose profile and carries the value as the string "101", not
        // as a number.
        assertEquals(MdcDevSpecProfileGlucose.MSMT_TYPE, sent.body.getString("profile"));
        assertTrue(sent.body.getJSONArray("data").toString().contains("\"value\":\"101\""));

        // taken in for later processing: ACCEPTED
        backend.deferProcessing = true;
        glucose("up-2", "102").persist();
        StartApp.runSync(ObservationSyncService.class, AUTHORITY);
        assertEquals("ACCEPTED", syncStatus("up-2"));

        // refused by the back end: FAIL, and sent again on the next sync
        backend.revoke("4711");
        glucose("up-3", "103").persist();
        StartApp.runSync(ObservationSyncService.class, AUTHORITY);
        assertEquals("FAIL", syncStatus("up-3"));
    }

    @Test
    public void anAnswerWithoutStatusFailsTheUpload() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        // The back end answers the upload but leaves out the status field, and the upload is
        // counted as failed.
        backend.leaveOutUploadStatus = true;

        glucose("up-4", "104").persist();
        StartApp.runSync(ObservationSyncService.class, AUTHORITY);
        assertEquals("FAIL", syncStatus("up-4"));
    }

    /**
     * Taken one hour before now.
     */
    public static Measurement glucose(String uuid, String value) {
        return glucose(uuid, value, 1);
    }

    /**
     * Builds a glucose measurement from parallel Bundles keyed by observation code names, a
     * timestamp and the glucose value, with mode, unit and device given for each key. hoursAgo
     * moves the timestamp back, so for example 20 * 24 puts it twenty days in the past.
     */
    static Measurement glucose(String uuid, String value, int hoursAgo) {
        String time = ObservationCode.MDC_ATTR_TIME_ABS.name();
        String glucose = ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.name();
        int device = MeasurementHelper.getDeviceId(X73DeviceInfo.create("SN-1", "meter"));
        Bundle values = new Bundle();
        Bundle modes = new Bundle();
        Bundle units = new Bundle();
        Bundle devices = new Bundle();
        // ISO text with a +01:00 offset; cutting the nanoseconds keeps fractions of seconds out of
        // the text.
        values.putString(time, java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(1)).minusHours(hoursAgo).withNano(0).toString());
        values.putString(glucose, value);
        // Runs after both values are put, so each of the two keys gets the NFC mode and the device
        // id.
        for (String key : values.keySet()) {
            modes.putString(key, SourceType.NFC.name());
            devices.putInt(key, device);
        }
        units.putString(time, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        units.putString(glucose, Dimension.MDC_DIM_MILLI_G_PER_DL.name());
        return Measurement.create(uuid, values, modes, units, devices, MdcDevSpecProfileGlucose.MSMT_TYPE);
    }

    /**
     * Returns null when no row carries the uuid, which the down sync test relies on for a skipped
     * measurement.
     */
    public static String syncStatus(String uuid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MeasurementEntry.CONTENT_URI,
                new String[] {"sync_status"}, "msmt_uuid = ?", new String[] {uuid}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}


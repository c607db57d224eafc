/*
 * Exercises the observation content provider through a ContentResolver under Robolectric. A
 * measurement built in memory and persisted is read back from the measurement table, the
 * observation detail view and the device table, then removed by a per-row or whole-contract
 * delete. The helpers nfcReading, activeProfile and count build NFC-sourced glucose measurements
 * and read a single column or a row count, and every query closes its cursor through
 * try-with-resources. The sync test needs an account of the app's account type and a cleared
 * blackout flag before persisting, because it counts the sync request that the persist makes.
 */
package app.observation.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract.SourceType;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.persistence.ObservationContract.DeviceEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;
import at.ac.valvorix.diabcare.sync.ObservationSyncAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Measurements, observations and devices kept by the observation provider of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ObservationProviderTest {

    /**
     * Enum names serve both as Bundle keys in nfcReading and as the observation key column the
     * provider stores and returns.
     */
    private static final String TIME = ObservationCode.MDC_ATTR_TIME_ABS.name();
    private static final String GLUCOSE = ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.name();
    /**
     * Queried with a msmt_id selection for every observation of a measurement, or with an
     * observation _id appended for exactly one row.
     */
    private static final Uri DETAIL = ObservationContract.CONTENT_URI.buildUpon().appendPath("observationdetail").build();

    @Test
    public void persistedMeasurementIsStoredJoinedSyncedVacuumedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account must exist before persist so there is an account to request a sync for; the
        // check further down expects exactly one request on it.
        Account account = new Account("patient", AccountUtils.getAccountType(app));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        endSyncBlackout();

        // Two observations, a timestamp and a glucose value, so the detail view later yields two
        // rows for this measurement.
        Measurement m = Measurement.createEmpty(MdcDevSpecProfileGlucose.MSMT_TYPE);
        m.updCreaDelObservation(TIME, "2026-12-16T08:00:00+01:00", SourceType.MANUAL, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        m.updCreaDelObservation(GLUCOSE, "112", SourceType.MANUAL, Dimension.MDC_DIM_MILLI_G_PER_DL.name());
        m.persist();

        ContentResolver resolver = app.getContentResolver();
        String msmtId;
        // A freshly persisted measurement carries sync status NEW and validity ACCEPT; its _id is
        // kept for the detail query and the delete.
        try (Cursor c = resolver.query(MeasurementEntry.CONTENT_URI, null, "msmt_uuid = ?", new String[] {m.getMsmtUuid()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("NEW", c.getString(c.getColumnIndexOrThrow("sync_status")));
            assertEquals("ACCEPT", c.getString(c.getColumnIndexOrThrow("valid")));
            msmtId = c.getString(c.getColumnIndexOrThrow("_id"));
        }
        // Sorting by key DESC puts the glucose row first: its name and the time key first differ
        // after "MDC_", where 'C' sorts above 'A'. The msmt_uuid column shows that detail rows are
        // joined with their measurement.
        try (Cursor c = resolver.query(DETAIL, new String[] {"key", "value", "msmt_uuid"}, "msmt_id = ?", new String[] {msmtId}, "key DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(GLUCOSE, c.getString(0));
            assertEquals("112", c.getString(1));
            assertEquals(m.getMsmtUuid(), c.getString(2));
        }
        assertEquals(1, ShadowContentResolver.getStatus(account, "at.ac.valvorix.herzmobil2.observationprovider").syncRequests);

        // VACUUM is a provider call method rather than a query; an empty Bundle is its normal
        // answer.
        assertEquals(Bundle.EMPTY, resolver.call(ObservationContract.CONTENT_URI, "VACUUM", null, null));
        resolver.delete(Uri.withAppendedPath(MeasurementEntry.CONTENT_URI, msmtId), null, null);
        // No observation rows remain either, so deleting the measurement by id also removed its
        // two observations.
        assertEquals(0, count(resolver, MeasurementEntry.CONTENT_URI));
        assertEquals(0, count(resolver, ObservationEntry.CONTENT_URI));
    }

    @Test
    public void nfcReadingMarksItsDeviceActiveDetailByIdAndDeleteAllClearsEverything() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // getDeviceId returns the device row id for the given serial and name; the two meters are
        // told apart only by these.
        int meterA = MeasurementHelper.getDeviceId(X73DeviceInfo.create("B1-SN-A", "B1 meter A"));
        int meterB = MeasurementHelper.getDeviceId(X73DeviceInfo.create("B1-SN-B", "B1 meter B"));

        // Persisting an NFC reading marks its device active for the glucose profile; a reading
        // from the other meter moves that mark, so meter A reads back null.
        nfcReading(meterA, "101").persist();
        assertEquals(MdcDevSpecProfileGlucose.MSMT_TYPE, activeProfile(resolver, meterA));
        nfcReading(meterB, "102").persist();
        assertNull(activeProfile(resolver, meterA));
        assertEquals(MdcDevSpecProfileGlucose.MSMT_TYPE, activeProfile(resolver, meterB));

        String obsId;
        // Value "102" picks meter B's glucose observation, whose _id is then appended to the
        // detail URI.
        try (Cursor c = resolver.query(ObservationEntry.CONTENT_URI, new String[] {"_id"}, "value = ?", new String[] {"102"}, null)) {
            assertTrue(c.moveToFirst());
            obsId = c.getString(0);
        }
        try (Cursor c = resolver.query(Uri.withAppendedPath(DETAIL, obsId), new String[] {"value", "mode"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("102", c.getString(0));
            assertEquals("NFC", c.getString(1));
        }

        // The deleted count reads as two measurements, four observations (two each) and two
        // devices; the device table being empty afterwards confirms the devices went too.
        assertEquals(2 + 4 + 2, resolver.delete(ObservationContract.CONTENT_URI, null, null));
        assertFalse(resolver.query(DeviceEntry.DEVICE_URI, null, null, null, null).moveToFirst());
    }

    @Test
    public void failedSaveLeavesTheDatabaseFreeForTheNextOne() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // an NFC reading whose reader gave no device id
        try {
            // Without device ids the devices bundle stays empty, and persist then throws a
            // NullPointerException.
            nfcReading(null, "103").persist();
            fail();
        } catch (NullPointerException expected) {
            // the reading is not stored
        }

        int meter = MeasurementHelper.getDeviceId(X73DeviceInfo.create("B1-SN-C", "B1 meter C"));
        // Running the next persist on its own thread with a bounded join turns a save that blocks
        // on anything left over from the failed one into a test failure instead of a hang. As a
        // daemon, a stuck thread cannot keep the JVM alive.
        Thread later = new Thread(() -> nfcReading(meter, "104").persist());
        later.setDaemon(true);
        later.start();
        later.join(5000);
        assertFalse(later.isAlive());
        // Only the later reading is stored, so the failed save left no measurement row behind.
        assertEquals(1, count(resolver, MeasurementEntry.CONTENT_URI));
    }

    /**
     * Builds four parallel bundles keyed by TIME and GLUCOSE: values, source mode NFC, units and,
     * when given, the device id. The first argument to create is "b1-" plus the value, e.g.
     * "b1-101", so each reading is distinct.
     */
    private static Measurement nfcReading(Integer device, String value) {
        Bundle values = new Bundle();
        Bundle modes = new Bundle();
        Bundle units = new Bundle();
        Bundle devices = new Bundle();
        values.putString(TIME, "2026-12-16T07:00:00+01:00");
        values.putString(GLUCOSE, value);
        for (String key : new String[] {TIME, GLUCOSE}) {
            modes.putString(key, SourceType.NFC.name());
            if (device != null) {
                devices.putInt(key, device);
            }
        }
        units.putString(TIME, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        units.putString(GLUCOSE, Dimension.MDC_DIM_MILLI_G_PER_DL.name());
        return Measurement.create("b1-" + value, values, modes, units, devices, MdcDevSpecProfileGlucose.MSMT_TYPE);
    }

    /**
     * Reads active_for_profile from the device row with this id. The assertion fails the test if
     * the row is missing, and a null return means the device is active for no profile.
     */
    private static String activeProfile(ContentResolver resolver, int device) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(DeviceEntry.DEVICE_URI, Integer.toString(device)),
                new String[] {"active_for_profile"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A sync request made by an earlier test in this JVM would hold back the next one for 30 s. */
    private static void endSyncBlackout() throws Exception {
        // The flag is a static field, so it is read and set with a null target object.
        Field blackout = ObservationSyncAdapter.class.getDeclaredField("inBlackout");
        blackout.setAccessible(true);
        blackout.setBoolean(null, false);
    }
}

/*
 * Runs the managed-device table through its life for the glucose type: four type rows exist from
 * the start, and pairing writes a connection into the glucose row. Persisting a measurement of
 * that type stamps the row's last-seen column, and releasing clears the columns again.
 * getManagedDevice reports a device only while the row holds a connection. The row itself cannot
 * be deleted.
 */
package at.ac.valvorix.commons.ble.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.observation.db.MeasurementPersister;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device managed for each measurement type, as the device manager pairs and releases it. */
@RunWith(RobolectricTestRunner.class)
public class SrcDevMgmtProviderTest {

    /**
     * The measurement type string, used both as the URI path segment that picks its row and as the
     * key passed to getManagedDevice.
     */
    private static final String GLUCOSE = "MDC_DEV_SPEC_PROFILE_GLUCOSE";

    @Test
    public void pairedDeviceIsManagedForItsTypeStampedWhenSeenAndReleased() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri glucose = Uri.withAppendedPath(SrcDevMgmtColumns.CONTENT_URI, GLUCOSE);
        // The table already holds four rows before any pairing, so the rows are per type and are
        // never created by the update.
        try (Cursor c = resolver.query(SrcDevMgmtColumns.CONTENT_URI, new String[] {"MSMT_TYPE"}, null, null, null)) {
            assertEquals(4, c.getCount());
        }
        // With no connection stored yet, the type has no managed device.
        assertNull(SrcDevMgmtProvider.getManagedDevice(app, GLUCOSE));

        ContentValues paired = new ContentValues();
        paired.put("CONNECTION", "00:11:22:33:44:55");
        paired.put("DEVICE_TYPE", SrcDevMgmtContract.DeviceType.ICON_BLE.toString());
        paired.put("HUMAN_READABLE", "Meter");
        // An update on the type's URI changes exactly one row, and once the connection and device
        // type are set, getManagedDevice returns them.
        assertEquals(1, resolver.update(glucose, paired, null, null));
        SrcDevMgmtProvider.ManagedDevice device = SrcDevMgmtProvider.getManagedDevice(app, GLUCOSE);
        assertNotNull(device);
        assertEquals("00:11:22:33:44:55", device.connection);
        assertEquals(SrcDevMgmtContract.DeviceType.ICON_BLE, device.deviceType);

        // Persisting even an empty list of glucose measurements is enough to write LAST_SEEN for
        // that type.
        new MeasurementPersister(app).setMsmtType(GLUCOSE).addMeasurements(Collections.emptyList()).persist();
        try (Cursor c = resolver.query(glucose, new String[] {"LAST_SEEN"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNotNull(c.getString(0));
        }

        // Release is done by nulling the pairing columns, not by deleting the row, and after it
        // the type reads as unmanaged again.
        ContentValues released = new ContentValues();
        released.putNull("HUMAN_READABLE");
        released.putNull("CONNECTION");
        released.putNull("LAST_SEEN");
        resolver.update(glucose, released, null, null);
        assertNull(SrcDevMgmtProvider.getManagedDevice(app, GLUCOSE));
        // An unknown type gives null rather than an error.
        assertNull(SrcDevMgmtProvider.getManagedDevice(app, "MDC_DEV_SPEC_PROFILE_UNKNOWN"));
        try {
            resolver.delete(glucose, null, null);
            fail("managed sources are never deleted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}

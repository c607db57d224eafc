/*
 * Checks that storing a glucose reading records, for each device address, only the newest sequence
 * number and its time. Each reading carries its address and sequence number as meta values.
 * Calling persist() or discard() leaves a row, as the later counts show. The provider is then read
 * and deleted from through the application's content resolver, both as a whole table and per
 * device.
 */
package at.ac.valvorix.commons.ble.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract.SourceType;
import at.ac.valvorix.commons.ble.provider.LastKnownContract.LastKnownColumns;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last reading's sequence number per device, remembered when a read measurement is stored. */
@RunWith(RobolectricTestRunner.class)
public class LastKnownProviderTest {

    /**
     * One resolver for the whole test, taken from the Robolectric application, so it reaches the
     * same provider that the persist and discard calls write to.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storedReadingsKeepOnlyTheLatestSequenceNumberPerDevice() {
        // Two readings from the same device, where the second has the higher sequence (42) and the
        // later time, so it should replace the first.
        reading("AA:BB:CC:00:00:01", 41, "2026-12-15T07:00:00+01:00").persist();
        reading("AA:BB:CC:00:00:01", 42, "2026-12-16T07:00:00+01:00").persist();
        // Even a discarded reading leaves a row for its device: the table count of 2 and the
        // per-device delete returning 1 both depend on it.
        reading("AA:BB:CC:00:00:02", 7, "2026-12-16T08:00:00+01:00").discard();

        // Appending the address to the table URI narrows the query to that device, and the
        // projection names the columns by their plain strings.
        try (Cursor c = resolver.query(Uri.withAppendedPath(LastKnownColumns.LAST_KNOWN_URI, "AA:BB:CC:00:00:01"),
                new String[] {"SEQUENCE_NUMBER", "MDC_ATTR_TIME_ABS"}, null, null, null)) {
            // One row, not two: the second persist overwrote sequence 41 with 42 and its time.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(42, c.getInt(0));
            assertEquals("2026-12-16T07:00:00+01:00", c.getString(1));
        }
        assertEquals(2, count(LastKnownColumns.LAST_KNOWN_URI));

        // A delete on the bare table URI removes nothing, so rows can only be deleted one device
        // at a time, through the address path.
        assertEquals(0, resolver.delete(LastKnownColumns.LAST_KNOWN_URI, null, null));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(LastKnownColumns.LAST_KNOWN_URI, "AA:BB:CC:00:00:02"), null, null));
        assertEquals(1, count(LastKnownColumns.LAST_KNOWN_URI));
    }

    /**
     * Builds a glucose measurement with an RFC 3339 time, a fixed manual value of 98 mg/dL, and
     * the address and sequence meta values that the provider keys its rows on.
     */
    private static Measurement reading(String address, int sequence, String time) {
        Measurement m = Measurement.createEmpty(MdcDevSpecProfileGlucose.MSMT_TYPE);
        m.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(), time, SourceType.GENERATED, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        m.updCreaDelObservation(ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.name(), "98", SourceType.MANUAL, Dimension.MDC_DIM_MILLI_G_PER_DL.name());
        m.putMeta(Measurement.META_DEVICE_ADDRESS, address);
        m.putMeta(Measurement.META_SEQUENCE_NUMBER, sequence);
        return m;
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // A null cursor fails here with a clear assertion, before getCount can throw.
            assertTrue(c != null);
            return c.getCount();
        }
    }
}

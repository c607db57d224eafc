/*
 * Takes a blood pressure Measurement through the data paths: a parcel round trip, the in-memory
 * bundler container, the persister with its duplicate filter and accept or discard validity, and
 * the loader by row id and by uuid. The second test checks how edits change an observation's
 * source, that validation rejects an incomplete reading, that persisting an emptied one writes no
 * row, and that TimeConstraint marks readings outside its window as DISCARD. The third pins
 * millisecond truncation in ISO 8601 parsing. Every reading comes from bloodPressure: a generated
 * time plus manual systolic and diastolic values in mmHg.
 */
package at.ac.valvorix.commons.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.os.Parcel;

import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.observation.bundle.MeasurementBundler;
import app.observation.db.MeasurementLoader;
import app.observation.db.MeasurementPersister;
import app.sync.model.SyncContract.ReviewAction;
import app.sync.model.SyncContract.SourceType;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.constraints.ConstraintFilter;
import at.ac.valvorix.commons.measurement.constraints.TimeConstraint;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A read measurement travels parcelled and in a container, is stored once and loaded back. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementModelTest {

    /**
     * The absolute time observation is keyed by the enum constant's name.
     */
    private static final String TIME = ObservationCode.MDC_ATTR_TIME_ABS.name();
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void readMeasurementIsParcelledBundledPersistedOnceAndLoaded() {
        Measurement read = bloodPressure("2026-12-16T08:00:00+01:00", "128", "84");
        // Meta values travel with the measurement and are checked after the round trip.
        read.putMeta(Measurement.META_SEQUENCE_NUMBER, 12);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(read, 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        // Measurement's class loader is passed so the parcelable class can be resolved on reading.
        Measurement received = parcel.readParcelable(Measurement.class.getClassLoader());
        parcel.recycle();
        assertEquals(read, received);
        assertEquals("84", received.getValue(MdcDevSpecProfileBp.DIASTOLIC));
        assertEquals(Dimension.MDC_DIM_MMHG.name(), received.getUnit(MdcDevSpecProfileBp.SYSTOLIC));
        assertEquals(SourceType.MANUAL, received.getSource(MdcDevSpecProfileBp.SYSTOLIC));
        assertEquals(12, received.getMetaInt(Measurement.META_SEQUENCE_NUMBER));

        // store returns an int handle; get with it yields the stored measurements.
        int container = MeasurementBundler.store(Collections.singletonList(received));
        Measurement edited = MeasurementBundler.get(container).getMeasurements().iterator().next();
        MeasurementBundler.remove(container);
        // After remove, the same handle gives an empty collection rather than null.
        assertTrue(MeasurementBundler.get(container).getMeasurements().isEmpty());

        new MeasurementPersister(context).addMeasurement(edited).filterPersisted().persist();
        // The same reading goes in a second time. The table ends with only two rows, so
        // filterPersisted left nothing new to write.
        new MeasurementPersister(context).addMeasurement(received).filterPersisted().persist();
        Measurement other = bloodPressure("2026-12-16T09:00:00+01:00", "150", "95");
        // discard still writes a row, marked DISCARD, as the query below shows.
        new MeasurementPersister(context).addMeasurement(other).filterPersisted().discard();

        int id;
        // Ordered by _id, so the first row is the accepted reading and the second is the discarded
        // one.
        try (Cursor c = context.getContentResolver().query(MeasurementEntry.CONTENT_URI, new String[] {"_id", "msmt_uuid", "valid"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            id = c.getInt(0);
            // The stored uuid is the original read's, so it survived parcelling and the container.
            assertEquals(read.getMsmtUuid(), c.getString(1));
            assertEquals("ACCEPT", c.getString(2));
            c.moveToNext();
            assertEquals("DISCARD", c.getString(2));
        }
        // Loaded by the row id read from the cursor.
        Measurement loaded = MeasurementLoader.getMeasurementById(id);
        assertEquals(read, loaded);
        assertEquals(MdcDevSpecProfileBp.MSMT_TYPE, loaded.getType());
        assertEquals("128", loaded.getValue(MdcDevSpecProfileBp.SYSTOLIC));
        assertEquals(SourceType.MANUAL, loaded.getSource(MdcDevSpecProfileBp.SYSTOLIC));
        assertEquals("150", MeasurementLoader.getMeasurementByUuid(other.getMsmtUuid()).getValue(MdcDevSpecProfileBp.SYSTOLIC));
        // An unknown uuid gives null, not an exception.
        assertNull(MeasurementLoader.getMeasurementByUuid("no-such-uuid"));
    }

    @Test
    public void editsValidationAndTheTimeWindowDecideWhatIsStored() {
        Measurement m = Measurement.createEmpty(MdcDevSpecProfileBp.MSMT_TYPE);
        m.updCreaDelObservation(MdcDevSpecProfileBp.SYSTOLIC, "120", SourceType.NFC, Dimension.MDC_DIM_MMHG.name());
        m.updCreaDelObservation(MdcDevSpecProfileBp.SYSTOLIC, "121", SourceType.MANUAL, Dimension.MDC_DIM_MMHG.name());
        // A manual edit of a value first read by NFC turns its source into NFC_EDIT.
        assertEquals(SourceType.NFC_EDIT, m.getSource(MdcDevSpecProfileBp.SYSTOLIC));
        m.updCreaDelObservation(TIME, "2026-12-16T08:00:00+01:00", SourceType.GENERATED, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        m.updCreaDelObservation(TIME, "2026-12-16T08:05:00+01:00", SourceType.GENERATED, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        // Replacing a generated time, even with another generated value, leaves the source MANUAL.
        assertEquals(SourceType.MANUAL, m.getSource(TIME));
        try {
            // The measurement's own persist validates: systolic without diastolic throws
            // IllegalArgumentException.
            m.persist();
            fail("a blood pressure without diastolic value is not stored");
        } catch (IllegalArgumentException expected) {
        }
        // A null value deletes the observation; with systolic gone, the remaining time alone
        // counts as empty.
        m.updCreaDelObservation(MdcDevSpecProfileBp.SYSTOLIC, null, SourceType.MANUAL, Dimension.MDC_DIM_MMHG.name());
        assertTrue(m.isEmpty());
        // The persister neither throws nor writes a row for the empty measurement.
        new MeasurementPersister(context).addMeasurement(m).persist();
        try (Cursor c = context.getContentResolver().query(MeasurementEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        long now = System.currentTimeMillis();
        Iso8601Utils iso = Iso8601Utils.getInstance();
        // Offsets from now: −40 days, −30 days, +2 hours and +30 minutes. The expected validities
        // show the window's past bound lies between −40 and −30 days and its future bound between
        // +30 minutes and +2 hours.
        List<Measurement> read = new ArrayList<>(Arrays.asList(
                bloodPressure(iso.formatDate(new Date(now - 40L * 24 * 3600 * 1000)), "130", "80"),
                bloodPressure(iso.formatDate(new Date(now - 30L * 24 * 3600 * 1000)), "131", "81"),
                bloodPressure(iso.formatDate(new Date(now + 2L * 3600 * 1000)), "132", "82"),
                bloodPressure(iso.formatDate(new Date(now + 30L * 60 * 1000)), "133", "83")));
        // filter keeps all four readings in their order and only sets each one's validity.
        List<Measurement> filtered = ConstraintFilter.of(read).filter(TimeConstraint.create()).getMeasurements();
        assertEquals(4, filtered.size());
        assertEquals(ReviewAction.DISCARD, filtered.get(0).getValidity());
        assertEquals(ReviewAction.ACCEPT, filtered.get(1).getValidity());
        assertEquals(ReviewAction.DISCARD, filtered.get(2).getValidity());
        assertEquals(ReviewAction.ACCEPT, filtered.get(3).getValidity());
    }

    /**
     * The +01:00 offset moves 08:00 local to 07:00 UTC in the expected instant, and .999999 keeps
     * its first three digits.
     */
    @Test
    public void aTimeWithSixFractionDigitsIsReadToTheMillisecond() {
        // microseconds: what goes beyond the millisecond is dropped, not added as milliseconds
        assertEquals(Date.from(Instant.parse("2026-12-16T07:00:00.999Z")),
                Iso8601Utils.getInstance().parseDate("2026-12-16T08:00:00.999999+01:00"));
    }

    /**
     * Writes the time first, then both pressures, each through updCreaDelObservation with its own
     * source and unit.
     */
    private static Measurement bloodPressure(String time, String systolic, String diastolic) {
        Measurement m = Measurement.createEmpty(MdcDevSpecProfileBp.MSMT_TYPE);
        m.updCreaDelObservation(TIME, time, SourceType.GENERATED, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        m.updCreaDelObservation(MdcDevSpecProfileBp.SYSTOLIC, systolic, SourceType.MANUAL, Dimension.MDC_DIM_MMHG.name());
        m.updCreaDelObservation(MdcDevSpecProfileBp.DIASTOLIC, diastolic, SourceType.MANUAL, Dimension.MDC_DIM_MMHG.name());
        return m;
    }
}

/*
 * Collects Measurement objects, can drop those whose msmt_uuid already exists in the Measurement
 * table, and then persists or discards each one that remains. The add, filter and setter methods
 * return this so calls chain, as in addMeasurements(list).filterPersisted(); filterPersisted only
 * checks what is held when it runs, so it belongs after the adds. After persist or discard, if a
 * type was set, that type's row in the source device table gets LAST_SEEN set to the current ISO
 * 8601 time.
 */
package app.observation.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.bradatec.config.AppContext;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPersister {

    private final static Logger log = LoggerFactory.getLogger(MeasurementPersister.class);

    private final Collection<Measurement> measurements;
    private final Context context;

    /**
     * Optional; when it is null or empty, updateLastSeen writes nothing.
     */
    private String msmtType;

    public MeasurementPersister(Context context) {
        this.context = context;
        measurements = new ArrayList<Measurement>();
    }

    private void updateLastSeen() {
        if (msmtType != null && msmtType.length() > 0) {
            // update the last seen timestamp in the src dev mgmt table
            String timestamp = Iso8601Utils.getInstance().formatNow();
            log.debug("Setting last seen {} for msmt type {}", timestamp, msmtType);

            Context appCtx = AppContext.getContext();
            ContentResolver r = appCtx.getContentResolver();

            // The type string is appended as a path segment, and only the URI chooses the row,
            // since the update below passes no selection.
            Uri uri = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(msmtType).build();

            ContentValues c = new ContentValues();
            c.put("LAST_SEEN", timestamp);

            int val = r.update(uri, c, null, null);

            // The count the resolver returns is logged only; it is 0 when no row exists for this
            // type.
            log.debug("Updated {} columns while setting last seen for {}", val, msmtType);
        }
    }

    public MeasurementPersister addMeasurements(final Collection<Measurement> measurements) {
        this.measurements.addAll(measurements);

        log.debug("added {} msmts to persister", measurements != null ? measurements.size() : 0);

        return this;
    }

    public MeasurementPersister filterPersisted() {
        log.debug("Filter {} msmts for already persisted ones", measurements.size());

        String[] projection = new String[]{
                "msmt_uuid"
        };

        // One placeholder per held measurement: three measurements give "msmt_uuid IN (?,?,?)"
        // with their three uuids as arguments, and none gives "msmt_uuid IN ()".
        StringBuilder selection = new StringBuilder("msmt_uuid IN (");

        List<String> msmtUuids = new ArrayList<String>();

        boolean hasMeasurements = !measurements.isEmpty();

        for (Measurement m : measurements) {
            selection.append("?,");
            msmtUuids.add(m.getMsmtUuid());
        }

        // delete last "," character from string so that we won't get a SQLException
        if (hasMeasurements) {
            selection.deleteCharAt(selection.length() - 1);
        }

        selection.append(")");

        Cursor res = context.getContentResolver()
                .query(MeasurementEntry.CONTENT_URI,
                        projection,
                        selection.toString(),
                        msmtUuids.toArray(new String[msmtUuids.size()]),
                        null);

        log.debug("Found {} already persisted measurements", res != null ? res.getCount() : 0);

        // Each uuid that is found becomes a key via createComparable, and Collection.remove drops
        // the first held measurement that equals it.
        while (res.moveToNext()) {
            // remove from to-be-persisted list
            measurements.remove(Measurement.createComparable(res.getString(0)));
        }

        res.close();

        log.debug("Remaining msmts: " + measurements);

        return this;
    }

    /**
     * Returns the live collection itself, so changes made by the caller affect a later persist or
     * discard.
     */
    public Collection<Measurement> getMeasurements() {
        return this.measurements;
    }

    public void persist() {
        log.debug("persisting {} msmts", measurements.size());

        // Empty measurements are skipped with a warning. An IllegalArgumentException from one
        // measurement is logged and the loop goes on; any other exception leaves persist before
        // updateLastSeen.
        for (Measurement m : measurements) {
            if (!m.isEmpty()) {
                try {
                    m.persist();
                } catch (IllegalArgumentException e) {
                    log.warn("Couldn't persist the measurement: " + e.getMessage());
                }
            } else {
                log.warn("Got empty measurement - won't persist");
            }
        }

        log.debug("All msmts persisted");

        // Runs after the loop even when every measurement was skipped or failed.
        updateLastSeen();
    }

    public MeasurementPersister addMeasurement(Measurement m) {
        measurements.add(m);

        return this;
    }

    public MeasurementPersister setMsmtType(String msmtType) {
        this.msmtType = msmtType;

        return this;
    }

    public void discard() {
        log.debug("discarding {} msmts", measurements.size());

        // Same skip and catch rules as persist, with discard in place of persist.
        for (Measurement m : measurements) {
            if (!m.isEmpty()) {
                try {
                    m.discard();
                } catch (IllegalArgumentException e) {
                    log.warn("Couldn't discard the measurement: " + e.getMessage());
                }
            } else {
                log.warn("Got no measurements to discard");
            }
        }

        log.debug("All msmts discarded");

        updateLastSeen();
    }
}

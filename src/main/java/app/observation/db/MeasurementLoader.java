/*
 * Rebuilds a Measurement from provider rows: one Measurement row, looked up by numeric id or by
 * msmt_uuid, plus every Observation row whose msmt_id points at it. Each observation row adds one
 * key to four parallel Bundles (value, mode, unit and device_id), and these go to
 * Measurement.create together with the uuid and the type. Both methods return null when no
 * measurement row matches, and close every cursor they open.
 */
package app.observation.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import app.bradatec.config.AppContext;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;

public class MeasurementLoader {
    /**
     * Resolved when the class is first used, so AppContext must already hold a context by then.
     */
    private static final ContentResolver contentResolver = AppContext.getContext().getContentResolver();

    public static Measurement getMeasurementById(int msmtId) {
        String id = Integer.toString(msmtId);
        // Goes through the Measurement/# item route, which filters by the id segment alone and
        // passes no ordering, so the sort string given here has no effect there.
        Cursor msmts = contentResolver.query(MeasurementEntry.CONTENT_URI.buildUpon().appendPath(id).build(),
                null,
                null,
                null,
                "_id ASC LIMIT 1");

        Measurement result = null;

        if (msmts.moveToNext()) {
            String msmtUuid = msmts.getString(msmts.getColumnIndex("msmt_uuid"));
            String msmtType = msmts.getString(msmts.getColumnIndex("msmt_type"));

            Bundle p = new Bundle();
            Bundle m = new Bundle();
            Bundle u = new Bundle();
            Bundle d = new Bundle();

            // Columns are read by position in this projection: 0 key, 1 value, 2 unit, 3 mode, 4
            // device_id. The put calls below read them out of projection order.
            Cursor parameters = contentResolver.query(ObservationEntry.CONTENT_URI,
                    new String[]{"key", "value", "unit", "mode", "device_id"},
                    "msmt_id = ?",
                    new String[]{
                            id
                    },
                    null);

            while (parameters.moveToNext()) {
                String name = parameters.getString(0);

                // A key that appears in several rows is overwritten in all four bundles, so the
                // last row read wins.
                p.putString(name, parameters.getString(1));
                m.putString(name, parameters.getString(3));
                u.putString(name, parameters.getString(2));
                d.putString(name, parameters.getString(4));
            }

            parameters.close();

            result = Measurement.create(msmtUuid, p, m, u, d, msmtType);
        }

        msmts.close();

        return result;
    }

    public static Measurement getMeasurementByUuid(String msmtUuid) {
        // Goes through the Measurement list route, which hands the sort string to
        // SQLiteQueryBuilder; it becomes "ORDER BY _id ASC LIMIT 1", so only the lowest _id with
        // this uuid is read.
        Cursor msmts = contentResolver.query(MeasurementEntry.CONTENT_URI,
                null,
                "msmt_uuid = ?",
                new String[]{
                    msmtUuid
                },
                "_id ASC LIMIT 1");

        Measurement result = null;

        if (msmts.moveToNext()) {
            // The numeric _id from this row, not the uuid, keys the observation lookup below.
            String id = msmts.getString(msmts.getColumnIndex("_id"));
            String msmtUuidCursor = msmts.getString(msmts.getColumnIndex("msmt_uuid"));
            String msmtType = msmts.getString(msmts.getColumnIndex("msmt_type"));

            Bundle p = new Bundle();
            Bundle m = new Bundle();
            Bundle u = new Bundle();
            Bundle d = new Bundle();

            Cursor parameters = contentResolver.query(ObservationEntry.CONTENT_URI,
                    new String[]{"key", "value", "unit", "mode", "device_id"},
                    "msmt_id = ?",
                    new String[]{
                            id
                    },
                    null);

            while (parameters.moveToNext()) {
                String name = parameters.getString(0);
                p.putString(name, parameters.getString(1));
                m.putString(name, parameters.getString(3));
                u.putString(name, parameters.getString(2));
                d.putString(name, parameters.getString(4));
            }

            parameters.close();

            result = Measurement.create(msmtUuidCursor, p, m, u, d, msmtType);
        }

        msmts.close();

        return result;
    }
}

/*
 * Serves the Observation, Measurement and Device SQLite tables through content URIs under
 * "<authority>.observationprovider", plus an observationdetail route that joins each observation
 * with its measurement. bulkInsert on the Observation list URI takes a flat array in which a row
 * holding msmt_uuid opens a new measurement and the rows after it are its observations; everything
 * goes through insert and update inside one transaction. Outside a sync run a new measurement
 * triggers a sync request, and during one, change notifications ask for no network sync. Deleting
 * the bare authority URI empties all three tables, and call runs the VACUUM statement.
 */
package app.observation.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.sync.model.SyncContract;
import app.sync.model.SyncContract.SourceType;
import app.db.util.VacuumType;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.persistence.ObservationContract.DeviceEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;
import at.ac.valvorix.diabcare.provider.ContentValuesUtils;
import at.ac.valvorix.diabcare.sync.ObservationSyncAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This providers provides access to the observation database.
 */
public class ObservationProvider extends ContentProvider {
    private final static Logger log = LoggerFactory.getLogger(ObservationProvider.class);

    /**
     * Built in the constructor, so it exists before onCreate. Codes: 1/2 Observation list/item,
     * 7/8 observationdetail list/item, 3/4 Measurement, 9/10 Device, -10 bare authority.
     */
    private final UriMatcher matcher;
    /**
     * Set in onCreate; every CRUD method and call reads it, so none of them work before onCreate
     * has run.
     */
    private ObservationDbHelper dbHelper;

    /**
     * The given authority gets a suffix: "app" yields routes under "app.observationprovider".
     */
    public ObservationProvider(String authority) {
        String provider = authority + ".observationprovider";
        System.out.println("Creating AbstractObservationProvider: " + provider);

        if (TextUtils.isEmpty(provider)) {
            throw new IllegalArgumentException("Must provide an authority to create the provider");
        }

        matcher = buildMatcher(provider);

        System.out.println("Created matcher: " + matcher);

    }

    /**
     * "#" segments match digits only, so item routes always carry a numeric id.
     */
    private UriMatcher buildMatcher(String provider) {
        System.out.println("Creating URI matcher for authority: " + provider);

        AuthorityUriMatcher uriMatcher = new AuthorityUriMatcher(provider);
        uriMatcher.addURI(provider, "Observation", 1);
        uriMatcher.addURI(provider, "Observation/#", 2);

        uriMatcher.addURI(provider, "observationdetail", 7);
        uriMatcher.addURI(provider, "observationdetail/#", 8);

        uriMatcher.addURI(provider, "Measurement", 3);
        uriMatcher.addURI(provider, "Measurement/#", 4);

        uriMatcher.addURI(provider, "Device", 9);
        uriMatcher.addURI(provider, "Device/#", 10);
        return uriMatcher;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        log.trace("bulk insert (uri=" + uri + ", values=" + Arrays.asList(values) + ")");

        // Identical rows are collapsed first by ContentValues equality, so a repeated measurement
        // row or observation row is processed once.
        ContentValues[] observationValues = dedupeValues(values);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = matcher.match(uri);

        // Is -1 until a measurement row is inserted, and again after a measurement row fails;
        // observations seen while it is -1 are skipped.
        long msmtId = -1;
        String msmtType = null;

        switch (match) {
            case 1: // Observation
                // Counts only rows written. Example: [M1, o1, o2, M2 (insert fails), o3] gives 3,
                // since M2 fails and o3 is skipped because msmtId is back to -1.
                int count = 0;
                db.beginTransaction();
                try {
                    // set the primary key of the measurement for each observation item

                    boolean firstObservation = true;
                    for (ContentValues cv : observationValues) {
                        if (cv.containsKey("msmt_uuid")) {
                            // new measurement
                            try {
                                // Uses this provider's own insert, which returns Measurement/<id>;
                                // the last segment is parsed back into the new row id and also
                                // fires the notification and sync request.
                                msmtId = Long.parseLong(insert(MeasurementEntry.CONTENT_URI, cv).getLastPathSegment());
                                msmtType = cv.getAsString("msmt_type");
                                // Reset for every measurement, so the device check below runs for
                                // the first observation of each one.
                                firstObservation = true;
                            } catch (SQLException e) {
                                String msg = "Couldn't persist the measurement for " + cv + ": " + e;
                                PiwikAnalytics.trackException(e);
                                log.error(msg);
                                // The failed measurement and the observations that follow it are
                                // skipped.
                                msmtId = -1;
                                continue;
                            }
                        } else {
                            if (msmtId < 0) {
                                // continue, if parent entry wasn't successfully inserted
                                continue;
                            }

                            // check if we have we measured with a NFC device - if yes -> update device as last active again
                            if (firstObservation && msmtType != null) {
                                // The mode value must name a SourceType constant, otherwise
                                // valueOf throws. For NFC, update() marks device_id as the active
                                // device for this measurement type and first clears the previous
                                // holder of that type.
                                SourceType mode = SourceType.valueOf(cv.getAsString("mode"));
                                if (SourceType.NFC.equals(mode)) {
                                    Integer deviceId = cv.getAsInteger("device_id");

                                    log.debug("We've got an entry from a measurement device - update active device {} -> {}",
                                            msmtType, deviceId);

                                    // need to update the device associated with this msmt
                                    ContentValues deviceValues = new ContentValues();
                                    deviceValues.put("active_for_profile", msmtType);

                                    String where = "_id = ?";
                                    String[] whereArgs = new String[]{deviceId.toString()};
                                    update(DeviceEntry.DEVICE_URI, deviceValues, where, whereArgs);
                                }
                                firstObservation = false;
                            }

                            // Links the observation to the most recent measurement inserted before
                            // it in the array.
                            cv.put("msmt_id", msmtId);
                            // An SQLException here is not caught, so it leaves the loop without
                            // setTransactionSuccessful, and endTransaction rolls back every row
                            // written by this call.
                            insert(ObservationEntry.CONTENT_URI, cv);
                        }

                        count += 1;
                    }

                    // Commits the rows written; skipped rows were never written.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                return count;
        }

        throw new UnsupportedOperationException("Unknown bulk insert uri: " + uri);
    }

    /**
     * The method string must be a VacuumType constant name. VACUUM compiles and runs the SQL in
     * type.label, other constants do nothing, and an unknown name or any failure is logged and
     * ignored; the result is always Bundle.EMPTY.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        log.debug("Calling {} on observation database", method);

        try {
            VacuumType type = VacuumType.valueOf(method);
            switch (type) {
                case VACUUM:
                    SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(type.label);
                    try {
                        statement.execute();
                    } finally {
                        statement.close();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("Method " + method + " is not allowed for provider - IGNORING");
        }

        return Bundle.EMPTY;
    }

    /**
     * dedupe input values - return the new array without the duplicates
     */
    private ContentValues[] dedupeValues(ContentValues[] values) {
        // contains() scans the list, so n rows cost up to about n²/2 equality checks; the first
        // occurrence of each row keeps its position.
        Collection<ContentValues> res = new ArrayList<ContentValues>();

        for (ContentValues inputValues : values) {
            if (res.contains(inputValues)) {
                String msg = String.format("Duplicate ContentValues (%s) detected - won't persist twice", inputValues);
                log.error(msg);
                PiwikAnalytics.trackException(new Exception(msg));
            } else {
                res.add(inputValues);
            }
        }

        return res.toArray(new ContentValues[res.size()]);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the bare authority (-10) and Measurement/# (4) are accepted, and the caller's
        // selection is replaced or ignored on both.
        log.info("delete (uri=" + uri + ") using matcher " + matcher);

        final int match = matcher.match(uri);

        // Stays -1 on the single-measurement route, which does not add up deleted rows. The wipe
        // route returns the rows removed from all three tables, or 0 after a failure.
        int count = -1;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (match) {
            case -10: // bare authority URI
                log.debug("Deleting all observation data from the DB");

                db.beginTransaction();
                try {

                    // Observation rows go first, before the Measurement rows they reference
                    // through msmt_id.
                    count = db.delete("Observation", null, null);
                    count = count + db.delete("Measurement", null, null);
                    count = count + db.delete("Device", null, null);

                    db.setTransactionSuccessful();

                    // Device caches are evicted only once the deletes are marked successful; a
                    // failure skips this and rolls back.
                    MeasurementHelper.evictDeviceCaches();
                } catch (Exception e) {
                    log.error("Couldn't delete observation", e);
                    count = 0;
                } finally {
                    db.endTransaction();
                }

                break;
            case 4: // Measurement/#
                final String msmtId = uri.getLastPathSegment();

                log.debug("Deleting single measurement " + msmtId);

                db.beginTransaction();
                try {
                    selection = "msmt_id == ?";
                    selectionArgs = new String[]{
                            msmtId
                    };
                    // Child observations are removed before their measurement row, inside one
                    // transaction, so a failure rolls back both deletes.
                    db.delete("Observation", selection, selectionArgs);

                    db.delete("Measurement", "_id== ? ", selectionArgs);
                    db.setTransactionSuccessful();

                    log.debug("Msmt++ deleted: " + uri);
                } catch (Exception e) {
                    log.error("Couldn't delete " + uri + " Reason: " + e);
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new UnsupportedOperationException("Must not delete entry: " + uri);
        }

        // Observers are notified even when a delete was rolled back.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Only the Observation list and item routes have a MIME type; every other code throws.
        int match = matcher.match(uri);

        switch (match) {
            case 1:
                return "vnd.android.cursor.dir/vnd.ait.observations";
            case 2:
                return "vnd.android.cursor.item/vnd.ait.observations";
            default:
                throw new IllegalArgumentException("ObservationProvider - unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        log.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = matcher.match(uri);
        Uri newUri;

        final long id;

        switch (match) {
            case 1:
                id = db.insertOrThrow("Observation", null, values);
                newUri = ContentUris.withAppendedId(ObservationEntry.CONTENT_URI, id);
                // syncToNetwork is false while ObservationSyncAdapter.syncing is set, so rows
                // written by a sync run do not trigger another sync.
                getContext().getContentResolver().notifyChange(newUri, null, !ObservationSyncAdapter.syncing);

                return newUri;
            case 3:
                log.debug("Inserting a measurement into DB");

                id = db.insertOrThrow("Measurement", null, values);
                newUri = ContentUris.withAppendedId(MeasurementEntry.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(newUri, null, !ObservationSyncAdapter.syncing);

                // During bulkInsert this fires once for each measurement row inserted.
                if (!ObservationSyncAdapter.syncing) {
                    log.info("Requesting sync because of a new msmt has been inserted");
                    ObservationSyncAdapter.requestSync(false, null);
                }

                return newUri;
            case 9:
                log.debug("Inserting a device into DB");

                id = db.insertOrThrow("Device", null, values);
                newUri = ContentUris.withAppendedId(DeviceEntry.DEVICE_URI, id);
                getContext().getContentResolver().notifyChange(newUri, null, !ObservationSyncAdapter.syncing);

                return newUri;

            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Created here rather than in the constructor because getContext() only returns the
        // context once the provider is attached.
        dbHelper = new ObservationDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        log.trace("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = matcher.match(uri);
        Cursor cursor;

        switch (match) {
            case 1:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Observation");

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;
            case 7:
                qb = new SQLiteQueryBuilder();
                qb.setTables("Observation INNER JOIN Measurement ON (Observation.msmt_id = Measurement._id)");
                // The projection map turns the caller's column names into the joined tables'
                // columns, which matters because both tables have an _id.
                qb.setProjectionMap(SyncContract.ObservationProjection.COLUMN_MAP);

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;
            case 2:
                // the last path segment is the ID
                qb = new SQLiteQueryBuilder();
                qb.setTables("Observation");
                // appendWhere is ANDed with the caller's selection; the segment is numeric because
                // the "#" route matched it.
                qb.appendWhere("_id == " + uri.getLastPathSegment());

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;
            case 8:
                qb = new SQLiteQueryBuilder();
                qb.setTables("Observation INNER JOIN Measurement ON (Observation.msmt_id = Measurement._id)");

                qb.appendWhere("Observation._id == " + uri.getLastPathSegment());
                qb.setProjectionMap(SyncContract.ObservationProjection.COLUMN_MAP);

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;
            case 3:
                qb = new SQLiteQueryBuilder();
                qb.setTables("Measurement");

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                // Only the Measurement list cursor registers a notification URI, so only it is
                // told to reload on changes.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                log.trace("Got " + cursor.getCount() + " msmt entries");

                return cursor;
            case 4:
                // The caller's selection and sort order are ignored here; the id segment alone
                // picks the row.
                return db.query("Measurement",
                        projection,
                        "_id == ?",
                        new String[]{uri.getLastPathSegment()},
                        null,
                        null,
                        null);
            case 9:
                qb = new SQLiteQueryBuilder();
                qb.setTables("Device");

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;
            case 10:
                qb = new SQLiteQueryBuilder();
                qb.setTables("Device");
                qb.appendWhere("_id == " + uri.getLastPathSegment());

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                return cursor;

            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        log.trace("update(uri=" + uri + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = matcher.match(uri);

        int res;

        switch (match) {
            case 3:
                log.debug("Updating measurements");

                // Only sync_status and sync_result are carried over from values, so no other
                // Measurement column can change through this route.
                ContentValues upActual = new ContentValues();
                ContentValuesUtils.copyValue(values, upActual, "sync_status");
                ContentValuesUtils.copyValue(values, upActual, "sync_result");

                res = db.update("Measurement", upActual, selection, selectionArgs);
                log.debug("Updated " + res + " rows");
                break;
            case 4:
                log.debug("Updating measurements with specific ID: " + uri);
                upActual = new ContentValues();
                ContentValuesUtils.copyValue(values, upActual, "sync_status");
                ContentValuesUtils.copyValue(values, upActual, "sync_result");

                res = db.update("Measurement",
                        upActual,
                        "_id == ?",
                        new String[]{uri.getLastPathSegment()});

                log.debug("Updated " + res + " rows");
                break;
            case 9:
                log.trace("Updating device");

                int updateCount = 0;

                // The device currently holding this active_for_profile value is cleared first,
                // then the target takes it. Example: one previous holder plus one target row
                // returns 2.
                if (values.containsKey("active_for_profile")) {
                    log.trace("We are re-setting the entry for active for profile");

                    // de-active last entry for profile
                    ContentValues activeProfUpVal = new ContentValues();
                    activeProfUpVal.putNull("active_for_profile");

                    String selAct = "active_for_profile = ?";
                    String[] selActArgs = new String[]{values.getAsString("active_for_profile")};

                    int colCount = db.update("Device", activeProfUpVal, selAct, selActArgs);

                    log.trace("Removed current active entry - updated columns: " + colCount);

                    updateCount += colCount;
                }

                // update target entry
                res = db.update("Device", values, selection, selectionArgs);
                updateCount += res;

                log.trace("Updated " + updateCount + " rows");

                res = updateCount;
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        // Notifies without asking for a network sync.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return res;
    }
}

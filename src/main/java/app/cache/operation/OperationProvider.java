/*
 * Content provider over the operation table of OperationDbHelper's database. A UriMatcher built
 * from the authority maps the list URI and numeric single-row URIs to codes, and each override
 * switches on that code, runs the SQL and notifies content observers. Inserts and deletes accept
 * only the list URI, updates accept only a single row, and queries accept both. Updates go through
 * updateOperation, which builds the UPDATE by hand so retry can be incremented in the same
 * statement.
 */
package app.cache.operation;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.db.util.ContentValuesUtil;
import app.db.util.VacuumType;

import at.ac.valvorix.commons.droid.sntp.Clock;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class OperationProvider extends ContentProvider {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(OperationProvider.class);

    private OperationDbHelper dbHelper;

    private final UriMatcher uriMatcher;

    /**
     * A null or empty authority is rejected with IllegalArgumentException, since the matcher needs
     * it to recognize any URI.
     */
    protected OperationProvider(String authority) {
        if (TextUtils.isEmpty(authority))
            throw new IllegalArgumentException("Must provide an authority to create the provider");

        uriMatcher = buildUriMatcher(authority);
    }

    /**
     * Runs one UPDATE that sets each key of values through a bound placeholder and, when
     * counterName is non-null, adds one to that column. It returns the number of rows matching
     * whereClause, counted by a separate query, and rethrows SQL errors after logging them.
     * Example: say the set yields status then ts_last_op, with counter retry and where "_id == ?"
     * with {"7"}. That gives UPDATE operation SET status=?, ts_last_op=?,retry = retry+1 WHERE _id
     * == ?, binding slots 1 and 2 from values and slot 3 with "7".
     */
    private int updateOperation(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereArgs, String counterName) {
        // build UPDATE sql:
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append("operation");
        sql.append(" SET ");

        Set<Map.Entry<String, Object>> valueSet = values.valueSet();
        Iterator<Map.Entry<String, Object>> valueIter = valueSet.iterator();
        while (valueIter.hasNext()) {
            sql.append(valueIter.next().getKey());
            sql.append("=?");
            if (valueIter.hasNext())
                sql.append(", ");
        }

        if (counterName != null) {
            sql.append(",");
            sql.append(counterName);
            sql.append(" = ");
            sql.append(counterName);
            sql.append("+1");
        }

        // With an empty clause no WHERE is added and every row is updated.
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }

        SQLiteStatement updateStmt = null;
        int rowNum;

        try {
            updateStmt = db.compileStatement(sql.toString());

            // Fill SET arguments:
            int count = valueSet.size();
            int currIdx = 1;
            // A fresh iterator over the same unmodified set walks the keys in the order used to
            // write the placeholders, so each value lands in its own SET slot.
            valueIter = valueSet.iterator();
            for (int i = 0; i < count; i++) {

                DatabaseUtils.bindObjectToProgram(updateStmt, currIdx++, valueIter.next().getValue());

            }

            // Where arguments take the slots after all SET values, matching their position in the
            // SQL.
            if (whereArgs != null) {
                for (String s : whereArgs) {
                    updateStmt.bindString(currIdx++, s);
                }
            }

            updateStmt.execute();

            // Calculate number of rows updated:
            Cursor c = db.query("operation", new String[]{"_id"}, whereClause, whereArgs, null, null, null);
            // Counts rows matching the clause once the update has run; a null clause counts every
            // row.
            rowNum = c.getCount();
            c.close();

        } catch (SQLiteDatabaseCorruptException e) {
            logger.error("Error updating operation " + e);
            throw e;
        } catch (SQLException e) {
            logger.error("Error updating operation " + e);
            throw e;
        } finally {
            // close the statement to be sure...
            if (updateStmt != null) {
                updateStmt.close();
            }

        }

        return rowNum;
    }


    /**
     * Treats method as a VacuumType name; VACUUM runs the statement text held in the enum's label
     * on the writable database. Unknown names make valueOf throw, and that or any failure while
     * running is only logged, so callers always get Bundle.EMPTY.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        logger.debug("Calling {} on network operation database", method);
        try {
            VacuumType type = VacuumType.valueOf(method);
            switch (type) {
                case VACUUM:
                    SQLiteStatement vacuumStmt = dbHelper.getWritableDatabase().compileStatement(type.label);
                    try {
                        vacuumStmt.execute();
                    } finally {
                        vacuumStmt.close();
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("Method " + method + " is not allowed for provider - IGNORING");
        }
        return Bundle.EMPTY;
    }

    /**
     * Only the list URI is accepted. Rows matching selection are removed, a null selection removes
     * every row, and observers of the given URI are notified.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.trace("delete (uri=" + uri + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {

            case OPERATIONS:
                // Delete all the table...
                int count = db.delete("operation", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;

            default:
                // Most likely the uri contains a specific operating
                // which should not be allowed...
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case OPERATIONS:
                return "vnd.android.cursor.dir/vnd.example.networkoperation";
            case OPERATION_ID:
                return "vnd.android.cursor.item/vnd.example.networkoperation";
            default:
                throw new IllegalArgumentException("Network operation provider - unknown type URI " + uri);
        }
    }

    /**
     * Only the list URI accepts inserts. insertOrThrow throws SQLException if the row cannot be
     * written, for example when values leave out a NOT NULL column such as operation, data,
     * status, retry or ts_last_op. The result is the URI with the new _id appended, e.g.
     * .../operation/12, and observers are notified on that URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.trace("insert (uri = " + uri + ", values = " + values.toString() + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case OPERATIONS:
                long id = db.insertOrThrow("operation", null, values);
                Uri result = ContentUris.withAppendedId(uri, id);
                getContext().getContentResolver().notifyChange(result, null);
                return result;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new OperationDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.trace("query(uri = " + uri + ", proj = " + Arrays.toString(projection) + ")");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c;
        switch (uriMatcher.match(uri)) {
            case OPERATIONS:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                qb.setTables("operation");
                c = qb.query(
                        db,
                        projection,
                        selection,
                        selectionArgs,
                        null, null, sortOrder);

                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // A single-row query ignores the caller's selection and arguments and matches _id
            // against the last path segment, which the matcher guarantees is numeric.
            case OPERATION_ID:
                SQLiteQueryBuilder qbId = new SQLiteQueryBuilder();

                qbId.setTables("operation");

                c = qbId.query(
                        db,
                        projection,
                        "_id==?",
                        new String[]{uri.getLastPathSegment()},
                        null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                // most likely a wrong code uri
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        return c;
    }

    /**
     * Only single-row URIs can be updated, and the caller's selection is ignored. Every update
     * stamps ts_last_op with Clock.now() and raises retry by one; only status, result and
     * result_code are taken from values. Example: updating .../operation/7 with status DONE_OK
     * changes row 7 and returns 1 if that row exists.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.trace("update(uri= " + uri + ")");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int retVal;
        switch (uriMatcher.match(uri)) {

            case OPERATION_ID:
                // update event for SPECIFIC ID
                logger.debug("update network operation with specific ID: " + uri + " status: " + values.getAsString("status"));

                ContentValuesUtil.checkEnumValue(values, "status", Operations.OperationStatus.NEW);


                final ContentValues operationValues = new ContentValues();

                ContentValuesUtil.copyValues(
                        values, operationValues,

                        // for operations we can update only the
                        // following fields:
                        new String[]{"status", "result", "result_code"});
                operationValues.put("ts_last_op", Clock.now());


                retVal = updateOperation(db, operationValues, "_id == ?",
                        new String[]{uri.getLastPathSegment()}, "retry");

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                // most likely a wrong code uri
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        return retVal;

    }

    /**
     * "operation/#" matches digits only, so a URI like operation/abc matches nothing and falls to
     * each callback's throwing default.
     */
    private UriMatcher buildUriMatcher(String authority) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(authority, "operation", OPERATIONS);
        matcher.addURI(authority, "operation/#", OPERATION_ID);

        return matcher;
    }

    private static final int OPERATIONS = 1;
    private static final int OPERATION_ID = 2;

}

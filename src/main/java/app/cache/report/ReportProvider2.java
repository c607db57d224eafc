/*
 * Content provider over the report table of ReportDbHelper's database, addressing single reports
 * by their remote_id text rather than _id. A UriMatcher maps the list URI and "report/<remote_id>"
 * to codes, and each override switches on the code, runs the SQL and notifies observers without
 * requesting a network sync. Insert works on the list URI and update only on one report, while
 * query and delete accept both.
 */
package app.cache.report;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.db.util.VacuumType;

import at.ac.valvorix.commons.droid.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportProvider2 extends ContentProvider {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportProvider2.class);

    private ReportDbHelper dbHelper;

    private final UriMatcher uriMatcher;

    public ReportProvider2(String authority) {

        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("Must provide an authority to create the provider");
        }

        uriMatcher = buildUriMatcher(authority);
    }

    private UriMatcher buildUriMatcher(String authority) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(authority, "report", REPORT);
        matcher.addURI(authority, "report/*", REPORT_ID);

        return matcher;
    }

    /**
     * Only the VACUUM name runs, using the statement text in the enum's label; unknown names and
     * any failure are only logged, and the result is always Bundle.EMPTY.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        logger.debug("Calling {} on report database", method);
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
            }
        } catch (Exception e) {
            logger.error("Method " + method + " is not allowed for provider - IGNORING");
        }
        return Bundle.EMPTY;
    }

    /**
     * The list URI deletes rows matching selection, or all rows when it is null. A report URI
     * ignores selection and deletes by remote_id. Unmatched URIs throw IllegalArgumentException
     * before any notification.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.trace("delete (uri=" + uri + ", values=" + selection + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int deleted = 0;
        switch (uriMatcher.match(uri)) {
            case REPORT:
                deleted = db.delete("report", selection, selectionArgs);
                break;
            case REPORT_ID:
                final String where = "remote_id == ?";
                String[] whereArgs = new String[]{uri.getLastPathSegment()};

                deleted = db.delete("report", where, whereArgs);
                // The deleted row can't be read back, so observers are told on the report list
                // uri and reload the list.
                uri = uri.buildUpon().path("report").build();
                break;
            default:
                throw new IllegalArgumentException("Couldn't delete: " + uri);
        }
        // Passing false asks the resolver not to sync this change to the network.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case REPORT:
                return "vnd.android.cursor.dir/vnd.example.report";
            case REPORT_ID:
                return "vnd.android.cursor.item/vnd.example.report";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts only on the list URI; any other URI is returned unchanged with nothing written. The
     * returned URI appends remote_id, not the row id: inserting remote_id "r-5" into .../report
     * yields .../report/r-5, which query and update accept. A missing or duplicate remote_id makes
     * insertOrThrow throw SQLException because of the NOT NULL UNIQUE column.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        Uri result;
        switch (uriMatcher.match(uri)) {
            case REPORT:
                logger.debug("Inserting a new report");
                long id = db.insertOrThrow("report", null, values);
                logger.debug("Inserted new report w/ internal id: " + id);
                result = Uri.withAppendedPath(uri, values.getAsString("remote_id"));
                getContext().getContentResolver().notifyChange(result, null, false);
                logger.debug("Content observers notified about new report");
                break;
            default:
                result = uri;
                break;
        }

        return result;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ReportDbHelper(getContext());

        return true;
    }

    /**
     * For a report URI, the escaped remote_id literal is appended to the WHERE clause, ANDed with
     * any caller selection, and the result is limited to one row. The list URI passes the caller's
     * arguments through unchanged.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.debug("query " + uri);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final int match = uriMatcher.match(uri);
        logger.trace("Match: " + match);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String limit = null;
        switch (match) {

            case REPORT: {
                qb.setTables("report");
                break;
            }

            case REPORT_ID: {
                qb.setTables("report");
                qb.appendWhere("remote_id == ");
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                limit = "1";
                break;
            }

            default:
                // most likely a wrong code uri
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null, null, sortOrder, limit);

        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Only report URIs are updated, matched by remote_id with the caller's selection ignored.
     * Values are written unfiltered, the count of changed rows is returned, and observers are
     * notified on the report URI itself.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.info("update " + uri + "values: " + StringUtils.abbreviate(values.toString(), 150));

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int updates;
        switch (uriMatcher.match(uri)) {
            case REPORT_ID:
                final String where = "remote_id== ?";
                final String[] whereArgs = {uri.getLastPathSegment()};

                updates = db.update("report", values, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                logger.debug("Uri " + uri + " notified for change");
                break;

            default:
                // most likely a wrong code uri
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        return updates;
    }

    private static final int REPORT = 1;
    private static final int REPORT_ID = 2;
}

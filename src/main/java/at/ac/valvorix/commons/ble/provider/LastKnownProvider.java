/*
 * Content provider over the LastKnown table, which keeps one row per device serial. A URI names
 * either the whole table or one serial as its last path segment. Inserts and deletes act only on a
 * single serial, queries accept both forms, and updates are always rejected. Successful changes
 * notify observers on the request URI.
 */
package at.ac.valvorix.commons.ble.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds last known reading sequence numbers for each device, keyed by the
 * device serial.
 * <br> <br>
 * Works together with {@link LastKnownContract}.
 */
public class LastKnownProvider extends ContentProvider
{



// LIFECYCLE
    @Override
    public boolean onCreate()
    {
        // Only the helper is built here. The database file opens lazily on the first
        // getWritableDatabase or getReadableDatabase call.
        dbHelper = new LastKnownDbHelper(getContext());
        System.out.println("LastKnownProvider-Authority:" +AUTHORITY);

        return true;
    }



// ACCESS
    private static final String className = LastKnownProvider.class.getName();
    private static final String AUTHORITY = "at.ac.valvorix.herzmobil2.ble.provider.LastKnownProvider";
    private static final String BASE_PATH = "LastKnown";
    private static final int ALL_LAST_KNOWN = 1;
    private static final int SINGLE_LAST_KNOWN = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Logger logger =
        LoggerFactory.getLogger(LastKnownProvider.class);


    static {
        // full table access
        uriMatcher.addURI(AUTHORITY, BASE_PATH , ALL_LAST_KNOWN);
        // "select * from data where id = ?" equivalent
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/*", SINGLE_LAST_KNOWN);
    }



    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        logger.debug(".Delete: " +uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int matchId = uriMatcher.match(uri);
        int count = 0;
        switch(matchId){
            // clearing the complete table is not done
            case ALL_LAST_KNOWN:
                // A whole-table URI deletes nothing and returns 0 without notifying.
                break;
            case SINGLE_LAST_KNOWN:
                // The caller's selection and arguments are ignored; only the serial from the path
                // picks the row.
                String deviceId = uri.getLastPathSegment();
                logger.debug("Removing last known reading for device: " + deviceId);
                // delete given matching reading
                count += db.delete(LastKnownContract.DB_TABLE,
                    LastKnownContract.LastKnownColumns.DEVICE_ID + " == ?", new String[]{deviceId});
                logger.debug("Cleared {} rows in LastKnownReading table", count);
                // Observers hear only of real removals, so an unknown serial returns 0 silently.
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown URI " +uri);
        }

        return count;
    }



    @Override
    public  String getType(Uri uri)
    {
        switch (uriMatcher.match(uri)) {
            case ALL_LAST_KNOWN:
                return "vnd.android.cursor.dir/"
                    +"vnd.ait.iconblereader.last_known";

            case SINGLE_LAST_KNOWN:
                return "vnd.android.cursor.item/"
                    +"vnd.ait.iconblereader.last_known";

            default:
                throw new IllegalArgumentException("LastKnownProvider - unknown URI " +uri);
        }
    }



    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        logger.trace("insert (uri={}, values={})", uri, values.toString());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case SINGLE_LAST_KNOWN:
                // The serial from the path overrides any DEVICE_ID already in values, so the row
                // key always comes from the URI.
                values.put(LastKnownContract.LastKnownColumns.DEVICE_ID, uri.getLastPathSegment());
                // With the UNIQUE serial, REPLACE deletes any old row for that serial and inserts
                // a new one with a fresh _id. Columns missing from values therefore become null
                // instead of keeping old data.
                long id = db.insertWithOnConflict(LastKnownContract.DB_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // A result of -1 means failure, for example when SEQUENCE_NUMBER is missing
                // despite being NOT NULL, which leads to the SQLException below.
                if (id > 0) {
                    // Observers are notified on the serial URI passed in, LastKnown/<serial>,
                    // which is also returned.
                    Uri _uri = uri;
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        logger.trace("query(uri={}, proj={})", uri, Arrays.toString(projection));
        SQLiteDatabase mSqlDB = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(LastKnownContract.DB_TABLE);

        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case ALL_LAST_KNOWN:
                break;
            case SINGLE_LAST_KNOWN:
                // the path segment is escaped as SQL string literal
                queryBuilder.appendWhere(LastKnownContract.LastKnownColumns.DEVICE_ID + " == ");
                // The segment is quoted as a SQL literal, and the builder ANDs this clause with
                // any caller selection.
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        Cursor cursor = queryBuilder.query(mSqlDB, projection, selection,
            selectionArgs, null, null, sortOrder);
        // Cursor notification URIs also observe descendants, so a whole-table cursor hears inserts
        // and deletes made on single-serial URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }



    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs)
    {
        // Every update is refused; a row is changed by inserting it again, which replaces the
        // whole row.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }



// INTERNALS
    /**
     * Database access gate.
     *
     */
    private LastKnownDbHelper dbHelper;


}

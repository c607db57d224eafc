package at.ac.valvorix.commons.ble.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.db.util.VacuumType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the managed source device (connection and device type) for each
 * measurement type.
 * <br> <br>
 * Works together with {@link SrcDevMgmtContract}.
 */
public class SrcDevMgmtProvider extends ContentProvider
{



// LIFECYCLE
    @Override
    public boolean onCreate()
    {
        // Returns true right away. The database file is only opened on the first
        // getReadable/WritableDatabase call.
        dbHelper = new SrcDevMgmtDbHelper(getContext());
        System.out.println("Creating SrcDevMgmt provider for at.ac.valvorix.herzmobil2");

        return true;
    }



// ACCESS
    private static final String AUTHORITY = "at.ac.valvorix.herzmobil2.ble.provider.SrcDevMgmtProvider";
    private static final String BASE_PATH = "SrcDevMgmt";
    private static final int ALL_MANAGEMENT = 1;
    private static final int MANAGED_DEVICE = 2;
    private static final int SINGLE_MANAGEMENT = 3;
    /**
     * Registration order below matters: the first matching pattern wins. A purely numeric segment
     * therefore matches SINGLE_MANAGEMENT, and an all-digit measurement type can never reach
     * MANAGED_DEVICE.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Logger logger =
        LoggerFactory.getLogger(SrcDevMgmtProvider.class);


    static {
        // full table access
        uriMatcher.addURI(AUTHORITY, BASE_PATH , ALL_MANAGEMENT);
        // "select * from data where id = ?" equivalent for ID attribute
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", SINGLE_MANAGEMENT);
        // "select * from data where id = ?" equivalent for MSMT_TYPE attribute
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/*", MANAGED_DEVICE);
    }



    /** Connection and device type of the device managed for a measurement type */
    public static class ManagedDevice
    {
        /**
         * A plain value pair, read from one SrcDevMgmt row.
         */
        public final String connection;
        public final SrcDevMgmtContract.DeviceType deviceType;

        public ManagedDevice(String connection, SrcDevMgmtContract.DeviceType deviceType){
            this.connection = connection;
            this.deviceType = deviceType;
        }
    }
    /**
     * Call this static method from anywhere to get the device that is expected for a
     * given measurement type.
     * @param context any useful (non-null) context to get a ContentResolver
     * @param msmtType for that the managed device is to be returned
     * @return null if not found (e.g. wrong msmt type or it has not been inserted previously) or the managed
     * device containing the type and connection
     */
    public static ManagedDevice getManagedDevice(final Context context, final String msmtType)
    {
        ManagedDevice result = null;

        if(context != null) {

            // A null or empty msmtType returns null without querying.
            if(!TextUtils.isEmpty(msmtType)) {
                // projection is both attributes
                String[] projection = { "CONNECTION", "DEVICE_TYPE" };
                String where = "MSMT_TYPE = ?";
                String[] selectArgs = { msmtType };
                ContentResolver resolver = context.getContentResolver();
                // The where clause is honoured only because this URI is the whole-table one. A
                // MSMT_TYPE path URI would have it replaced in query().
                Cursor cursor = resolver.query(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI,
                    projection, where, selectArgs, null);
                // Only the first matching row is used, even if several share the measurement type.
                if(cursor.moveToFirst()) {
                    SrcDevMgmtContract.DeviceType type = null;
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException for a null column. Both are logged, and the result
                        // stays null.
                        type = SrcDevMgmtContract.DeviceType.valueOf(
                                cursor.getString(cursor.getColumnIndex("DEVICE_TYPE")));
                        // A row with an empty or null connection is treated as having no managed
                        // device.
                        String connection = cursor.getString(cursor.getColumnIndex("CONNECTION"));
                        // only return a device that has a connection
                        if(!TextUtils.isEmpty(connection))
                        result = new ManagedDevice(connection, type);
                    } catch(IllegalArgumentException iae){
                        logger.error("Not a suitable device type to be managed: " + iae);
                    } catch(NullPointerException npe){
                        logger.warn("No managed device defined for: " +msmtType);
                    }
                } else {
                    // not available
                    logger.warn("Msmt type {} is not eligible to have a managed device.", msmtType);
                }
                // Closed whether or not a device was found.
                cursor.close();
            }
        } else logger.error("Cannot provide a managed device, if no context is given!");

        return result;
    }



    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        logger.debug("Calling {} on SrcDevMgmt database", method);
        SQLiteDatabase otherDb = null;
        try {
            // unknown methods throw and are ignored below
            VacuumType type = VacuumType.valueOf(method);
            switch (type) {
                case VACUUM:
                    otherDb = dbHelper.getWritableDatabase();
                    // The constant's label supplies the SQL text, which is compiled and executed
                    // on the writable database.
                    SQLiteStatement st = otherDb.compileStatement(type.label);
                    try {
                        st.execute();
                    } finally {
                        st.close();
                    }
                    break;
                default:
                    // others are not interesting for this provider
            }
        } catch(IllegalArgumentException e) {
            logger.error("Method " + method + " is not allowed for provider - IGNORING");
        } catch(Exception e) {
            logger.error("Method " + method + " failed on SrcDevMgmt database", e);
        }
        return Bundle.EMPTY;
    }



    /** Not allowed for this one */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Rejected for every URI, so rows are never removed through this provider.
        throw new UnsupportedOperationException("Not allowed to delete an entry from the "
            +"SrcDevMgmt DB " +uri);
    }



    @Override
    public  String getType(Uri uri)
    {
        switch (uriMatcher.match(uri)) {
            case ALL_MANAGEMENT:
                return "vnd.android.cursor.dir/"
                    +"vnd.ait.src.device";

            // Numeric ID and measurement type paths both denote a single row.
            case SINGLE_MANAGEMENT:  // fall through
            case MANAGED_DEVICE:
                return "vnd.android.cursor.item/"
                    +"vnd.ait.src.device";

            default:
                throw new IllegalArgumentException("SrcDevMgmt - unknown URI " +uri);
        }
    }



    /** Not allowed for this one */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Rejected for every URI. Through this provider, existing rows can only be changed by
        // update.
        throw new UnsupportedOperationException("Not allowed to insert a value to the "
            +"SrcDevMgmt DB " +uri);
    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase mSqlDB = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("SrcDevMgmt");

        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case ALL_MANAGEMENT:    // return everything
                break;
            case MANAGED_DEVICE:
                // For a measurement type URI, the caller's selection and selectionArgs are
                // replaced, not combined.
                selection = "MSMT_TYPE== ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            // ID URIs match but are rejected for queries, falling through to default.
            case SINGLE_MANAGEMENT:
                // not supported for queries
            default:
                throw new UnsupportedOperationException("SrcDevMgmt - Unknown query URI " + uri);
        }

        Cursor cursor = queryBuilder.query(mSqlDB, projection, selection,
            selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }



    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs)
    {
        logger.debug(".update " +uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int matchId = uriMatcher.match(uri);
        int count = 0;
        switch (matchId) {
            // In both branches the caller's selection and selectionArgs are ignored. Only the path
            // segment selects rows.
            case MANAGED_DEVICE:
                logger.debug("Updating for specific msmt type");
                count += db.update("SrcDevMgmt",
                    values, "MSMT_TYPE== ?",
                    new String[]{uri.getLastPathSegment()});
                break;
            // The segment is numeric, as the /# pattern guarantees, and is compared against _id.
            case SINGLE_MANAGEMENT:
                logger.debug("Updating specific entry w/ ID");
                count += db.update("SrcDevMgmt",
                    values, "_id== ?",
                    new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        // Notifies even when count is 0. The false means no network sync is requested.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }



// INTERNALS
    /**
     * Database access gate.
     *
     */
    private SrcDevMgmtDbHelper dbHelper;


}

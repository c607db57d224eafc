/*
 * Serves the device configuration database through a content provider whose URIs select the
 * service, config and resource tables. The constructor's authority builds the URI matcher and
 * onCreate supplies the database helper; database operations need both. Inserts, updates and
 * single-table deletes notify observers of the affected URI. Config changes that deprecate other
 * configs or wipe the tables also clear the DeviceConfig cache. The call method runs a vacuum
 * statement on request.
 */
package app.device.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.db.util.VacuumType;
import app.device.profile.DeviceConfig;
import app.observation.db.AuthorityUriMatcher;

/**
 * A content provider for service configurations
 */
public class DeviceConfigProvider extends ContentProvider {

    private final static Logger logger = LoggerFactory.getLogger(DeviceConfigProvider.class);

    private final UriMatcher uriMatcher;

    private DeviceConfigDbHelper dbHelper;

    /**
     * Each switch below dispatches on these codes from the URI matcher, so every code must stay
     * distinct.
     */
    private static final int SERVICE = 1;
    private static final int SELECTED_SERVICE = 2;
    private static final int SERVICE_FOR_NAME = 3;
    private static final int DEVICECONFIG = 4;
    private static final int DEVICECONFIG_ID = 5;
    private static final int DEVICECONFIG_DELETE_ALL = -10;
    private static final int SERVICERESOURCE = 7;
    private static final int SERVICERESOURCE_MIME_FOR_ID = 8;
    private static final int SERVICERESOURCE_MIME_FOR_UID = 9;

    /**
     * Every pattern in buildUriMatcher is registered under this authority, so a null or empty
     * authority fails at once with IllegalArgumentException.
     */
    public DeviceConfigProvider(final String authority) {
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("Must provide an authority to create the provider");
        }
        uriMatcher = buildUriMatcher(authority);
    }

    private UriMatcher buildUriMatcher(final String authority) {
        final UriMatcher uriMatcher = new AuthorityUriMatcher(authority);

        /* Service Paths */
        uriMatcher.addURI(authority, "service", SERVICE);
        uriMatcher.addURI(authority, "service/selected", SELECTED_SERVICE);
        uriMatcher.addURI(authority, "service/*", SERVICE_FOR_NAME);

        /* Device Configuration paths */
        uriMatcher.addURI(authority, "config", DEVICECONFIG);
        // The number in this path is a remote_id, not the row _id, as delete and update show.
        uriMatcher.addURI(authority, "config/#", DEVICECONFIG_ID);

        /* Service resources paths */
        uriMatcher.addURI(authority, "resource", SERVICERESOURCE);
        uriMatcher.addURI(authority, "resource/#", SERVICERESOURCE_MIME_FOR_ID);
        uriMatcher.addURI(authority, "resource/*", SERVICERESOURCE_MIME_FOR_UID);

        return uriMatcher;
    }


    @Override
    public boolean onCreate() {
        // Only creates the helper. SQLiteOpenHelper opens or creates the file on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DeviceConfigDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();

        final String tableName;
        // Stays null for collection URIs so all rows come back. Single-item URIs set it to 1.
        String limit = null;
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case SERVICERESOURCE:
                tableName = "resource";
                queryBuilder.setTables(tableName);
                break;
            case SERVICERESOURCE_MIME_FOR_UID:
                limit = "1";
                tableName = "resource";
                queryBuilder.setTables(tableName);
                // appendWhereEscapeString quotes the last path segment as a SQL string literal.
                // SQLiteQueryBuilder combines this clause with any caller selection using AND.
                queryBuilder.appendWhere("uid == ");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case SERVICERESOURCE_MIME_FOR_ID:
                limit = "1";
                tableName = "resource";
                queryBuilder.setTables(tableName);
                queryBuilder.appendWhere("_id == ");
                // The _id is compared with a quoted string. SQLite applies the integer affinity of
                // the primary key, so '42' compares equal to 42.
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            // There is no DEVICECONFIG_ID case here, so querying config/<n> reaches default and
            // throws.
            case DEVICECONFIG:
                tableName = "config";
                queryBuilder.setTables(tableName);
                break;
            case SERVICE:
                tableName = "service";
                queryBuilder.setTables(tableName);
                break;
            case SERVICE_FOR_NAME:
                limit = "1";
                tableName = "service";
                queryBuilder.setTables(tableName);
                queryBuilder.appendWhere("name == ");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case SELECTED_SERVICE:
                limit = "1";
                tableName = "service";
                queryBuilder.setTables(tableName);
                // Reads one selected service. The SERVICE_FOR_NAME update sets selected on one
                // name and clears it on all others.
                queryBuilder.appendWhere("selected == 1");
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        // Group-by and having are unused. With limit 1, only the first match comes back when
        // several rows qualify, for example two services with the same name.
        return queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public String getType(final Uri uri) {
        // Collection paths map to dir types and single-row paths to item types. Both resource item
        // paths and both service item paths share one type each.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case DEVICECONFIG:
                return "vnd.android.cursor.dir/vnd.ait.deviceconfig";
            case DEVICECONFIG_ID:
                return "vnd.android.cursor.item/vnd.ait.deviceconfig";
            case SERVICERESOURCE:
                return "vnd.android.cursor.dir/vnd.ait.serviceresource";
            case SERVICERESOURCE_MIME_FOR_ID:
                return "vnd.android.cursor.item/vnd.ait.serviceresource";
            case SERVICERESOURCE_MIME_FOR_UID:
                return "vnd.android.cursor.item/vnd.ait.serviceresource";
            case SERVICE:
                return "vnd.android.cursor.dir/vnd.ait.service";
            case SERVICE_FOR_NAME:
                return "vnd.android.cursor.item/vnd.ait.service";
            case SELECTED_SERVICE:
                return "vnd.android.cursor.item/vnd.ait.service";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        logger.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        final Uri result;

        switch (match) {
            case SERVICE:
                logger.debug("Inserting a new service: " + values.getAsString("name"));
                // insertOrThrow throws SQLException instead of returning -1 when a constraint
                // fails, for example when a NOT NULL column such as uid is missing.
                final long serviceId = database.insertOrThrow("service", null, values);
                result = ContentUris.withAppendedId(uri, serviceId);
                break;
            case DEVICECONFIG:
                logger.debug("Inserting a new configuration");
                // Any caller-supplied status is replaced, so every new config starts as NEW.
                // deprecateOtherConfigs skips NEW rows, so these stay active until they are
                // downloaded.
                values.remove("status");
                values.put("status", DeviceConfigContract.ConfigStatus.NEW.toString());
                final long configId = database.insertOrThrow("config", null, values);
                result = ContentUris.withAppendedId(uri, configId);
                break;
            case SERVICERESOURCE:
                logger.debug("Inserting a new resource");
                values.remove("status");
                values.put("status", DeviceConfigContract.ResourceStatus.NEW.toString());
                // CONFLICT_REPLACE applies to every unique constraint here. A row that repeats a
                // uid, or the uid, mimetype and language triple, is deleted and the new row is
                // inserted, so the returned id belongs to a new row.
                final long resourceId = database.insertWithOnConflict("resource", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, resourceId);
                break;
            default:
                throw new IllegalArgumentException("Unknown content: " + uri);
        }
        // Notifies with the new row URI, for example the collection URI with /7 appended.
        // Observers of the collection URI receive it only if they registered for descendants.
        getContext().getContentResolver().notifyChange(result, null, false);
        return result;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        logger.trace("delete (uri=" + uri + ", values=" + selection + ")");

        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final String tableName;
        final String whereClause;
        final String[] whereArgs;

        int rows = 0;
        switch (uriMatcher.match(uri)) {
            // Deletes resources and then configs in one transaction, so a failure rolls both back.
            // The cache is cleared only after the transaction is marked successful. This path
            // returns early and sends no change notification.
            case DEVICECONFIG_DELETE_ALL:
                logger.debug("Deleting all device configuration data from the DB");
                database.beginTransaction();
                try {
                    rows = database.delete("resource", null, null);
                    rows += database.delete("config", null, null);
                    database.setTransactionSuccessful();
                    DeviceConfig.invalidateCache();
                } catch (Exception e) {
                    logger.error("Couldn't delete device configurations");
                } finally {
                    database.endTransaction();
                }
                return rows;
            case SERVICE:
                tableName = "service";
                whereClause = selection;
                whereArgs = selectionArgs;
                break;
            case DEVICECONFIG_ID:
                tableName = "config";
                logger.warn("Deleting config: " + uri);
                // The id segment is matched against remote_id, as in update, so config/3 deletes
                // rows whose remote_id is '3', not the row with _id 3.
                whereClause = "remote_id == ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Couldn't delete: " + uri);
        }

        // For SERVICE, the caller's selection is passed through unchanged. Under
        // SQLiteDatabase.delete, a null selection removes every service.
        rows = database.delete(tableName, whereClause, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return rows;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        logger.info("update " + uri);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final String tableName;
        final String selectionClause;
        final String[] selectionArgsLocal;
        int rows;

        switch (uriMatcher.match(uri)) {
            // The numeric segment is the row _id here, whereas config URIs use remote_id.
            case SERVICERESOURCE_MIME_FOR_ID:
                tableName = "resource";
                selectionClause = "_id== ?";
                selectionArgsLocal = new String[]{uri.getLastPathSegment()};
                rows = database.update(tableName, values, selectionClause, selectionArgsLocal);
                break;
            case DEVICECONFIG_ID:
                tableName = "config";
                selectionClause = "remote_id== ?";
                selectionArgsLocal = new String[]{uri.getLastPathSegment()};
                rows = database.update(tableName, values, selectionClause, selectionArgsLocal);
                logger.debug("updated rows: " + rows);

                // status must be set, if we set a new config status to downloaded,
                // we must deprecate all others
                if (values.containsKey("status")
                        && values.getAsString("status").equals(DeviceConfigContract.ConfigStatus.DOWNLOADED.toString())) {
                    logger.debug("We've just downloaded a new config -> deprecate all others");
                    // rows then counts the updated config plus every deprecated one. For example,
                    // 1 updated and 2 deprecated returns 3.
                    rows += deprecateOtherConfigs(database, uri.getLastPathSegment());
                    DeviceConfig.invalidateCache();
                } else {
                    logger.debug("This is not a DOWNLOADED update");
                }
                break;

            case SELECTED_SERVICE:
                // update the currently selected service
                rows = database.update("service", values, "selected == 1", null);
                logger.debug("Updates rows for currently selected service: " + rows);
                break;
            case SERVICE_FOR_NAME:
                // Only selecting is supported. A false or missing selected value updates nothing
                // and returns 0. Other keys in values are never written, because only updateValues
                // is used.
                final Boolean servicSelected = values.getAsBoolean("selected");
                final ContentValues updateValues = new ContentValues(1);
                if (servicSelected != null && servicSelected) {
                    // Sets selected to 1 for the named service and 0 for all others in one
                    // transaction, so at most one row stays selected. rows adds both counts, for
                    // example 1 + 4 with five services.
                    database.beginTransaction();
                    updateValues.put("selected", 1);
                    int rowsSelected = database.update("service", updateValues, "name == ?", new String[]{uri.getLastPathSegment()});
                    logger.debug("Updated cols for setting active: " + rowsSelected);
                    updateValues.put("selected", 0);
                    rowsSelected += database.update("service", updateValues, "name != ?", new String[]{uri.getLastPathSegment()});
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    rows = rowsSelected;
                } else {
                    logger.warn("This method is only to select a service - but this one is not selected");
                    rows = 0;
                }
                break;
            default:
                // An unmatched URI updates nothing, but a change notification is still sent below.
                rows = 0;
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return rows;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        // Each row goes through insert, which uses the same writable database, so all rows share
        // this outer transaction and commit together. If insert throws, the transaction ends
        // without success and the exception propagates. The return value is the input count, not a
        // count of inserted rows.
        logger.trace("bulkInsert (uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase database = dbHelper.getWritableDatabase();

        database.beginTransaction();

        try {
            for (ContentValues v : values) {
                insert(uri, v);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return values.length;
    }

    /**
     * Marks every config except the given remote_id as DEPRECATED, skipping rows still NEW. Rows
     * already DEPRECATED are rewritten and counted. For example, with A DOWNLOADED, B NEW and C
     * CONFIRMED, remoteId A changes only C and returns 1. An empty remoteId returns 0 and leaves
     * the table untouched.
     */
    private int deprecateOtherConfigs(final SQLiteDatabase database, final String remoteId) {
        if (TextUtils.isEmpty(remoteId)) {
            return 0;
        }
        logger.debug("Setting all (not new) configs to deprecated except: " + remoteId);
        final ContentValues values = new ContentValues();
        values.put("status", DeviceConfigContract.ConfigStatus.DEPRECATED.toString());
        final int deprecated = database.update("config", values, "remote_id!= ? AND status != ?",
                new String[]{remoteId, DeviceConfigContract.ConfigStatus.NEW.toString()});
        logger.debug("Deprecated " + deprecated + " configs.");
        return deprecated;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        logger.debug("Calling {} on device config database", method);

        VacuumType type;
        try {
            // The method name must exactly match a VacuumType constant name. Any other name makes
            // valueOf throw, and the catch below logs and ignores it.
            type = VacuumType.valueOf(method);
            switch (type) {
                case VACUUM:
                    final SQLiteDatabase database = dbHelper.getWritableDatabase();
                    // The statement text comes from the constant's label, so only the VACUUM
                    // constant leads to SQL being run.
                    final SQLiteStatement compileStatement = database.compileStatement(type.label);
                    try {
                        compileStatement.execute();
                    } finally {
                        // Closing in finally releases the compiled statement even when execute
                        // throws.
                        compileStatement.close();
                    }
                    break;
                default:
                    // pass on
            }
        } catch (Exception e) {
            logger.error("Method " + method + " is not allowed for provider - IGNORING");
        }
        // Every outcome, including ignored or failed methods, returns the same empty bundle, so
        // callers cannot tell success from failure.
        return Bundle.EMPTY;
    }
}

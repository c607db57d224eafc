/*
 * Creates the SQLite schema for observations, measurements and devices the first time the database
 * is opened, and leaves an existing schema untouched when the version changes. onCreate builds
 * three tables: Observation rows point at a Measurement, and optionally at a Device, through
 * foreign keys. It then hands off to createIndexes, which issues each single-column index through
 * createIndex and writes the two-column device index out inline. Because onUpgrade is empty, any
 * schema change only reaches fresh installs.
 */
package app.observation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the sqlite database for the observations, measurements and devices.
 */
public class ObservationDbHelper extends SQLiteOpenHelper {

    private static final Logger logger =
            LoggerFactory.getLogger(ObservationDbHelper.class);

    public ObservationDbHelper(Context context) {
        // Database file name and schema version 16. SQLiteOpenHelper calls onCreate when no file
        // exists and onUpgrade when the stored version is lower, and onUpgrade changes nothing
        // here.
        super(context, "observation.db", null, 16);
    }

    private void createIndex(SQLiteDatabase sqLiteDatabase, String idxName,
                             String tableName, String col) {
        // Identifiers are spliced into the statement text rather than bound, so each argument must
        // be a plain table, column or index name. IF NOT EXISTS makes repeated calls harmless, and
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        String idxDevIdSql =
                String.format(Locale.ENGLISH,
                        "CREATE INDEX IF NOT EXISTS %s ON %s(%s)",
                        idxName, tableName, col);
        sqLiteDatabase.execSQL(idxDevIdSql);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        logger.info("Creating database for observations");

        // Observation is created before the two tables it references. SQLite does not check that
        // referenced tables exist at CREATE time, so this order works. device_id may be null, but
        // msmt_id may not.
        String createEvent = "CREATE TABLE Observation"
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key TEXT NOT NULL,"
                + "value TEXT NOT NULL,"
                + "unit TEXT,"
                + "mode TEXT NOT NULL,"
                + "msmt_id INTEGER NOT NULL,"
                + "device_id INTEGER,"
                + "FOREIGN KEY(device_id) REFERENCES Device(_id),"
                + "FOREIGN KEY(msmt_id) REFERENCES Measurement(_id)"
                + ");";

        // Measurement ids carry no AUTOINCREMENT, so either the caller supplies them or SQLite
        // assigns a rowid. msmt_uuid is unique, so a second insert with the same uuid fails.
        String createMeasurement = "CREATE TABLE Measurement"
                + " ("
                + "_id INTEGER PRIMARY KEY NOT NULL,"
                + "msmt_uuid TEXT UNIQUE NOT NULL,"
                + "ts_store TIMESTAMP NOT NULL,"
                + "date_time TEXT NOT NULL,"
                + "sync_status TEXT NOT NULL,"
                + "sync_result TEXT NOT NULL,"
                + "msmt_type TEXT NOT NULL,"
                + "valid TEXT NOT NULL"
                + ");";

        // active_for_profile is UNIQUE, so at most one device row can hold any given non-null
        // value, while several rows may leave it null.
        String createDevice = "CREATE TABLE Device"
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "device_id TEXT ,"
                + "device_name TEXT,"
                + "active_for_profile TEXT UNIQUE"
                + ");";

        sqLiteDatabase.execSQL(createEvent);
        sqLiteDatabase.execSQL(createMeasurement);
        sqLiteDatabase.execSQL(createDevice);
        // Indexes are built last because each one needs its table to exist already.
        createIndexes(sqLiteDatabase);
    }

    private void createIndexes(SQLiteDatabase sqLiteDatabase) {
        String idxObsDevId = "IDX_OBS_DEVID";
        createIndex(sqLiteDatabase, idxObsDevId, "Observation",
                "device_id");

        String idxObsMsmtId = "IDX_OBS_MSMTID";
        createIndex(sqLiteDatabase, idxObsMsmtId, "Observation",
                "msmt_id");

        String idxMsmtMsmtUuid = "IDX_MSMT_MUUID";
        createIndex(sqLiteDatabase, idxMsmtMsmtUuid,
                "Measurement",
                "msmt_uuid");

        String idxMsmtSyncStatus = "IDX_MSMT_SYNC_STATUS";
        createIndex(sqLiteDatabase, idxMsmtSyncStatus,
                "Measurement",
                "sync_status");

        String idxMsmtDate = "IDX_MSMT_DATE_TIME";
        createIndex(sqLiteDatabase, idxMsmtDate,
                "Measurement",
                "date_time");

        String idxDevDevId = "IDX_DEVICE_DEVICE_ID";
        createIndex(sqLiteDatabase, idxDevDevId,
                "Device",
                "device_id");

        String idxDevActive = "IDX_ACTIVE_FOR_PROFILE";
        createIndex(sqLiteDatabase, idxDevActive,
                "Device",
                "active_for_profile");

        // Composite index over device_id and device_name, built by string concatenation instead of
        // createIndex because that helper takes a single column.
        String idxDevDetails = "CREATE INDEX IF NOT EXISTS IDX_DEV_DETAILS ON " +
                "Device" +
                "(" + "device_id" +
                "," + "device_name" +
                ")";
        sqLiteDatabase.execSQL(idxDevDetails);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // no migrations are performed
    }
}

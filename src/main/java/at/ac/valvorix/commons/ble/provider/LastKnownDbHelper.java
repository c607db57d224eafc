/*
 * Creates and upgrades the SQLite database behind the last-known-reading provider. onCreate builds
 * the version 2 schema directly, one row per device serial. onUpgrade brings a version 1 database
 * to the same shape by adding the device type column.
 */
package at.ac.valvorix.commons.ble.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.LogUtil;

import java.util.Locale;

/**
 * Manages last known reading sequence numbers for each device.
 * <br> <br>
 * A help class around {@link SQLiteOpenHelper}.
 * 
 */
public class LastKnownDbHelper extends SQLiteOpenHelper
{



// CREATORS
    public LastKnownDbHelper(final Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }



// CONSTANTS
    private static final String TAG = LastKnownDbHelper.class.getName();
    private static final String DB_NAME = "lastKnownReading.db";
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade on existing databases. A new
     * version needs a matching case there and the same column in onCreate.
     */
    private static final int DB_VERSION = 2;


// INTERNALS
    private void createIndex(final SQLiteDatabase db, final String name,
        final String table, final String column)
    {
        db.execSQL(String.format(Locale.ENGLISH, "CREATE INDEX IF NOT EXISTS %s ON %s(%s)",
            name, table, column));
    }



// INTERFACES
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        LogUtil.info(TAG, "Creating database for last known readings");
        // The UNIQUE serial column makes the provider's replace-on-conflict insert overwrite a
        // device's existing row rather than add a second one.
        db.execSQL("CREATE TABLE " + LastKnownContract.DB_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + LastKnownContract.LastKnownColumns.DEVICE_ID
            + " TEXT UNIQUE NOT NULL,"
            + LastKnownContract.LastKnownColumns.SEQUENCE_NUMBER
            + " INTEGER NOT NULL,"
            + LastKnownContract.LastKnownColumns.LAST_MEASUREMENT_TIME
            + " TEXT,"
            // added with DB version 2
            + LastKnownContract.LastKnownColumns.DEVICE_TYPE
            + " INTEGER"
            + ");");
        // create indexes to speed up lookups
        createIndex(db, "IDX_BGM_SERIAL", LastKnownContract.DB_TABLE, LastKnownContract.LastKnownColumns.DEVICE_ID);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        LogUtil.info(TAG, "Upgrading DB from " +oldVersion +" to " +newVersion);
        // implement any changes that have happened to the DB
        switch(oldVersion){
            // Only version 1 has a step. Because the case has no break, any cases added below it
            // would also run in order for older databases.
            case 1:
                /* added DEVICE_TYPE */
                db.execSQL("ALTER TABLE "
                    +LastKnownContract.DB_TABLE
                    +" ADD COLUMN "
                    +LastKnownContract.LastKnownColumns.DEVICE_TYPE
                    +" INTEGER;");
        }
    }

}

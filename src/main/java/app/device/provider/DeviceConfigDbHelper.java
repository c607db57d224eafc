/*
 * Creates and upgrades the SQLite file that holds services, device configurations and downloaded
 * resources for the device configuration provider. The schema version passed to the superclass is
 * 2. onCreate builds the whole version-2 schema at once, while onUpgrade only adds what version 1
 * lacked, so a fresh install never runs the upgrade path.
 */
package app.device.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigDbHelper extends SQLiteOpenHelper {

    private static final Logger logger = LoggerFactory.getLogger(DeviceConfigDbHelper.class);

    public DeviceConfigDbHelper(final Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing installs,
        // so a schema change in onCreate needs a matching case there.
        super(context, "deviceconfig.db", null, 2);
    }

    /**
     * Runs only when the file does not exist yet. In the resource table, the UNIQUE(uid, mimetype,
     * language) ON CONFLICT REPLACE clause makes an insert that repeats an existing triple replace
     * the old row instead of failing. The service and config tables have no such clause.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        logger.info("Creating database for device configuration");
        // Create the service table
        db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT, %s TEXT, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s TEXT);",
                "service",
                "_id",
                "name",
                "uid",
                "name_verbose",
                "description",
                "language",
                "uri",
                "active",
                "selected",
                "pub_key"));

        // create index on the service name
        db.execSQL(String.format(Locale.ENGLISH, "CREATE INDEX IF NOT EXISTS IDX_NAME ON %s (%s);", "service", "name"));

        // Create the device configuration table
        db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT);",
                "config",
                "_id",
                "remote_id",
                "content",
                "status",
                "created"));

        // create index based on remote id
        db.execSQL(String.format(Locale.ENGLISH, "CREATE INDEX IF NOT EXISTS IDX_REMOTE_ID ON %s (%s);", "config", "remote_id"));


        // Create the device resources table
        db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT UNIQUE," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT," +
                        "%s TEXT NOT NULL," +
                        " UNIQUE(%s, %s, %s) ON CONFLICT REPLACE);",
                "resource",
                "_id",
                "uid",
                "mimetype",
                "language",
                "content",
                "status",
                "uid",
                "mimetype",
                "language"));

        // create index based on UID
        db.execSQL(String.format(Locale.ENGLISH, "CREATE INDEX IF NOT EXISTS IDX_RES_UID ON %s (%s);", "resource", "uid"));
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        logger.info("Upgrading device config database from version " + oldVersion + " to " + newVersion);
        // Migrations are chosen by the old version. For example, oldVersion 1 and newVersion 2 run
        // one ALTER TABLE. Any other old version falls to default and changes nothing.
        switch (oldVersion) {
            case 1:
                // Adds the pub_key column that onCreate already declares, so upgraded and fresh
                // databases end up with the same service columns. Existing rows get NULL, which
                // the column allows.
                db.execSQL("ALTER TABLE service ADD COLUMN pub_key TEXT;");
                break;
            default:
                break;
        }
    }
}

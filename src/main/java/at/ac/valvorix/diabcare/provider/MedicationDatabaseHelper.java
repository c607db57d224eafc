/*
 * Creates the SQLite file that stores medication names per uuid and locale; any version rise drops
 * the table and rebuilds it empty.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicationDatabaseHelper extends SQLiteOpenHelper {

    private static final int CUR_DB_VERSION = 1;
    private static final Logger LOG = LoggerFactory.getLogger(MedicationDatabaseHelper.class);

    public MedicationDatabaseHelper(Context context) {
        super(context, "medication.db", null, CUR_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.info("Creating database for events");
        // uuid has no UNIQUE constraint here, so one uuid may have several rows, for example one
        // per locale.
        db.execSQL("CREATE TABLE medication (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT NOT NULL," +
                        "name TEXT NOT NULL," +
                        "locale TEXT NOT NULL" +
                        ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.info("Upgrading medication database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Nothing is migrated: all stored medication rows are lost, and onCreate then rebuilds the
        // empty table.
        db.execSQL("DROP TABLE IF EXISTS medication");
        onCreate(db);
    }
}

/*
 * Creates and versions the SQLite file that holds the event rows: SQLiteOpenHelper runs onCreate
 * on first open and onUpgrade when the stored version is below CUR_DB_VERSION.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open run onUpgrade, which drops every stored event.
     */
    private static final int CUR_DB_VERSION = 4;
    private static final Logger LOG = LoggerFactory.getLogger(EventDatabaseHelper.class);

    public EventDatabaseHelper(Context context) {
        super(context, "events.db", null, CUR_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LOG.info("Creating database for events");
        // uuid is UNIQUE, so an insert with an existing uuid fails; ts_last_op has no default and
        // must be given by every insert.
        sqLiteDatabase.execSQL("CREATE TABLE events (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT UNIQUE NOT NULL," +
                        "status TEXT NOT NULL," +
                        "result TEXT," +
                        "type TEXT NOT NULL," +
                        "payload TEXT NOT NULL," +
                        "ts_last_op TIMESTAMP NOT NULL);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i1, int i2) {
        LOG.info("Upgrading event database from version " + i1 + " to " + i2 + ", which will destroy all old data");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS events");
        onCreate(sqLiteDatabase);
    }

}

/*
 * Opens the SQLite database file that holds queued network operations and defines its single
 * operation table. SQLiteOpenHelper calls onCreate when the file does not yet exist and onUpgrade
 * when the stored version is lower than DATABASE_VERSION.
 */
package app.cache.operation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationDbHelper extends SQLiteOpenHelper {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(OperationDbHelper.class);

    private static final String DATABASE_NAME = "bradatec_network.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops the table and loses every
     * stored operation.
     */
    private static final int DATABASE_VERSION = 1;


    public OperationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.info("Creating database for network operations");


        // AUTOINCREMENT keeps ids of deleted rows from being handed out again; result and
        // result_code are the only columns that may be null.
        db.execSQL("CREATE TABLE operation (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "operation TEXT NOT NULL, " +
                "data TEXT NOT NULL, " +
                "status TEXT NOT NULL, " +
                "result TEXT, " +
                "result_code INTEGER, " +
                "retry INTEGER NOT NULL, " +
                "ts_last_op INTEGER NOT NULL);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        db.execSQL("DROP TABLE IF EXISTS operation");
        onCreate(db);
    }
}

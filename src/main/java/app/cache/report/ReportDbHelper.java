/*
 * Opens the SQLite database that caches reports and creates its report table, in which remote_id
 * must be present and unique, plus an index on remote_id. SQLiteOpenHelper runs onCreate when the
 * file is new and onUpgrade when DATABASE_VERSION rises. The upgrade drops the table, which in
 * SQLite also drops its index, and then recreates both empty.
 */
package app.cache.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDbHelper extends SQLiteOpenHelper {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportDbHelper.class);

    private static final String DATABASE_NAME = "report.db";
    private static final int DATABASE_VERSION = 1;


    public ReportDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.info("Creating database for reports");

        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
        // deleted row; status and created are NOT NULL along with remote_id.
        db.execSQL(String.format(Locale.ENGLISH,
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE NOT NULL, %s TEXT, %s TEXT, %s TEXT, %s TEXT NOT NULL, %s TEXT NOT NULL);",
                "report",
                "_id",
                "remote_id",
                "subject",
                "body",
                "contentType",
                "status",
                "created"));

        db.execSQL(String.format(Locale.ENGLISH,
                "CREATE INDEX IF NOT EXISTS IDX_ID ON %s (%s);",
                "report",
                "remote_id"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old report data");

        db.execSQL("DROP TABLE IF EXISTS report");
        onCreate(db);
    }
}

/*
 * Creates the SQLite schema that the notification provider reads and writes. SQLiteOpenHelper
 * calls onCreate when notification.db does not exist yet, and onUpgrade when the stored version is
 * below DATABASE_VERSION. onUpgrade drops the table and reruns onCreate, so any upgrade starts
 * from an empty table.
 */
package at.ac.valvorix.commons.notification.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and upgrades the SQLite database holding the notifications.
 */
public class NotificationDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, and that deletes
   * every stored notification.
   */
  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "notification.db";

  private static final Logger LOG = LoggerFactory.getLogger(NotificationDatabaseHelper.class);

  public NotificationDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    LOG.info("Creating database for notifications");
    // Builds a single table. _id is the integer primary key, nuuid is required and unique, profile
    // and status are required, and expire, collapse and ts are optional text.
    db.execSQL(String.format(Locale.ENGLISH,
        "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL UNIQUE, %s TEXT NOT NULL, "
            + "%s TEXT NOT NULL, %s TEXT, %s TEXT, %s TEXT);",
        NotificationContract.NotificationColumns.TABLE, NotificationContract.NotificationColumns._ID,
        NotificationContract.NotificationColumns.NUUID, NotificationContract.NotificationColumns.PROFILE,
        NotificationContract.NotificationColumns.STATUS, NotificationContract.NotificationColumns.EXPIRE,
        NotificationContract.NotificationColumns.COLLAPSE, NotificationContract.NotificationColumns.TIMESTAMP));

    db.execSQL(String.format(Locale.ENGLISH, "CREATE INDEX IF NOT EXISTS IDX_NUUID ON %s (%s);",
        NotificationContract.NotificationColumns.TABLE, NotificationContract.NotificationColumns.NUUID));
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOG.info("Upgrading notificationb database from version " + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
    // The table is dropped first because the CREATE TABLE in onCreate has no IF NOT EXISTS and
    // would fail on an existing table.
    db.execSQL("DROP TABLE IF EXISTS " + NotificationContract.NotificationColumns.TABLE);
    onCreate(db);
  }

}

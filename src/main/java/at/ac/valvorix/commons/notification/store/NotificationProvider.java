/*
 * Exposes the notification table as a content provider whose URIs use an authority that a subclass
 * passes to the constructor. onCreate builds the database helper that every later request uses, so
 * the data methods depend on it having run first. The UriMatcher sends each request to the
 * whole-table path, the per-nuuid path or the per-status path. insert forces status NEW and
 * replaces rows on a nuuid conflict, query filters by nuuid or status, and update changes one
 * nuuid. call runs a VACUUM when asked. insert and update notify observers of the changed URI.
 */
package at.ac.valvorix.commons.notification.store;

import android.annotation.SuppressLint;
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

import app.db.util.VacuumType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the notification database needed by the status manager
 *
 *
 */
public class NotificationProvider extends ContentProvider {

  private static final Logger LOG = LoggerFactory.getLogger(NotificationProvider.class);

  /**
   * Match codes returned by uriMatcher. Each URI pattern maps to one of them, and any other URI
   * yields NO_MATCH, which falls into the default branches.
   */
  private static final int NOTIFICATION_ALL = 1;
  private static final int NOTIFICATION_ONE = 2;
  private static final int NOTIFICATION_BY_STATUS = 4;

  /**
   * The database helper to manage access to SQLite
   */
  private NotificationDatabaseHelper dbHelper;

  /**
   * The uri matcher for this content provider managing the URI tree
   */
  private final UriMatcher uriMatcher;

  /**
   * Let subclasses configure useful content authority
   *
   * @param authority (not null)
   */
  @SuppressLint("Registered") //not registering this class explicitly in manifest, doing that with a subclass
  public NotificationProvider(String authority) {
    // TextUtils.isEmpty rejects both null and an empty string, so the matcher is never built
    // without an authority.
    if (TextUtils.isEmpty(authority)) {
      throw new IllegalArgumentException("Must provide an authority to create the provider");
    }
    this.uriMatcher = buildUriMatcher(authority);
  }

  /**
   * Create the matcher needed
   *
   * @param authority the given content authority by the subclass
   */
  private UriMatcher buildUriMatcher(final String authority) {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(authority, "notification", NOTIFICATION_ALL);
    // The '*' matches any single path segment, so notification/<nuuid> and status/<status> carry
    // their key as the last path segment.
    matcher.addURI(authority, "notification/*", NOTIFICATION_ONE);
    matcher.addURI(authority, "status/*", NOTIFICATION_BY_STATUS);

    return matcher;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    LOG.debug("Calling {} on notification database", method);
    try {
      // valueOf throws for any method name that is not a VacuumType constant, and also for null.
      // The catch below logs this, and an empty Bundle is returned either way.
      VacuumType vacuumType = VacuumType.valueOf(method);
      switch (vacuumType) {
      case VACUUM:
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The SQL text comes from the enum's label field. Closing the statement in finally
        // releases it even when execute throws.
        SQLiteStatement stmt = db.compileStatement(vacuumType.label);
        try {
          stmt.execute();
        } finally {
          stmt.close();
        }
        break;

      default:
      }

    } catch (Exception e) {
      LOG.error("Method " + method + " is not allowed for provider - IGNORING");
    }
    return Bundle.EMPTY;
  }

  @Override
  public int delete(Uri uri, String values, String[] selectionArgs) {
    LOG.trace("delete (uri=" + uri + ", values=" + values + ")");
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    switch (this.uriMatcher.match(uri)) {
    case NOTIFICATION_ALL:
      // Only the whole-table URI accepts deletes. The second parameter is the where clause, so
      // passing null removes every row.
      return db.delete(NotificationContract.NotificationColumns.TABLE, values, selectionArgs);

    default:
      throw new IllegalArgumentException("Couldn't delete: " + uri);
    }
  }

  @Override
  public String getType(Uri uri) {
    switch (this.uriMatcher.match(uri)) {
    case NOTIFICATION_ALL:
      // The whole-table URI reports a directory MIME type, while both key paths report an item
      // type.
      return "vnd.android.cursor.dir/vnd.ait.notification";

    case NOTIFICATION_ONE:
    case NOTIFICATION_BY_STATUS:
      return "vnd.android.cursor.item/vnd.ait.notification";

    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    LOG.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    Uri returnUri;

    switch (this.uriMatcher.match(uri)) {
    case NOTIFICATION_ALL:
      LOG.debug("Inserting a new notification");
      // Any status the caller supplies is discarded, so every inserted row starts as NEW.
      values.remove(NotificationContract.NotificationColumns.STATUS);

      values.put(NotificationContract.NotificationColumns.STATUS,
          NotificationContract.NotificationStatus.NEW.toString());
      // With CONFLICT_REPLACE, an existing row with the same nuuid is deleted and a fresh row is
      // inserted. Re-inserting a known nuuid therefore resets it to NEW under a new _id. For
      // example, a new _id of 7 on .../notification returns .../notification/7.
      long _id = db.insertWithOnConflict(NotificationContract.NotificationColumns.TABLE, null, // nullColumnHack
          values, SQLiteDatabase.CONFLICT_REPLACE);
      returnUri = ContentUris.withAppendedId(uri, _id);
      break;

    default:
      throw new IllegalArgumentException("Unknown content: " + uri);
    }

    // Passing false for syncToNetwork means only local observers of returnUri are told about the
    // change.
    this.getContext().getContentResolver().notifyChange(returnUri, null, false);
    LOG.debug("Notified for change:" + returnUri);

    return returnUri;
  }

  @Override
  public boolean onCreate() {
    // The helper constructor does not open the file. Each request opens it through
    // getReadableDatabase or getWritableDatabase.
    this.dbHelper = new NotificationDatabaseHelper(this.getContext());
    return this.dbHelper != null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
    LOG.debug("query " + uri);
    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
    String limit = null;

    int match = this.uriMatcher.match(uri);
    LOG.trace("Match: " + match);

    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    switch (match) {
    case NOTIFICATION_BY_STATUS:
      builder.setTables((NotificationContract.NotificationColumns.TABLE));
      builder.appendWhere(NotificationContract.NotificationColumns.STATUS + " == ");
      // The last segment is added as a quoted SQL literal, so status/NEW filters on status ==
      // 'NEW'. The caller's where clause is then ANDed with this filter.
      builder.appendWhereEscapeString(uri.getLastPathSegment());
      break;

    case NOTIFICATION_ONE:
      builder.setTables((NotificationContract.NotificationColumns.TABLE));
      builder.appendWhere(NotificationContract.NotificationColumns.NUUID + " == ");
      builder.appendWhereEscapeString(uri.getLastPathSegment());
      // Together with the nuuid filter, this caps the cursor at one row.
      limit = "1"; // limit to get only one entry in any case!
      break;

    case NOTIFICATION_ALL:
      builder.setTables((NotificationContract.NotificationColumns.TABLE));
      break;

    default:
      throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    // No group-by or having clause is used. limit is null except on the nuuid path.
    Cursor c = builder.query(db, projection, where, whereArgs, null, null, sortOrder, limit);

    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    LOG.info("update " + uri);
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    switch (this.uriMatcher.match(uri)) {
    case NOTIFICATION_ONE:
      // The row is chosen only by the nuuid bound from the URI. The caller's where and whereArgs
      // are not used.
      int nrUpdated =
          db.update(NotificationContract.NotificationColumns.TABLE, values, NotificationContract.NotificationColumns.NUUID
              + "== ?", new String[] {
                  uri.getLastPathSegment()
              });
      // Observers are notified even when nrUpdated is 0.
      this.getContext().getContentResolver().notifyChange(uri, null, false);
      LOG.debug("Notified for change:" + uri);
      return nrUpdated;

    default:
      throw new IllegalArgumentException("Couldn't update: " + uri);
    }
  }
}

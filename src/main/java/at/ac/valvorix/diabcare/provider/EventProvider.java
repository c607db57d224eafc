/*
 * Content provider for an events table, reached through three URI forms: the list, a row by
 * numeric id and a row by uuid. Every method except getType uses the database helper set in
 * onCreate. Insert stamps a last-operation time when one is missing and skips conflicting rows,
 * update always stamps it and strips type and payload, and delete works only on the list URI.
 * Insert and delete notify observers, query registers its cursor for notifications, and call runs
 * a vacuum on request.
 */
package at.ac.valvorix.diabcare.provider;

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

import at.ac.valvorix.commons.droid.sntp.Clock;
import app.db.util.VacuumType;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The diabcare events {@link ContentProvider}
 */
public class EventProvider extends ContentProvider {

	private static final Logger logger = LoggerFactory.getLogger(EventProvider.class);


	private static final int EVENT_LIST = 1;       // /events
	private static final int EVENT_ITEM_ID = 2;    // /events/#
	private static final int EVENT_ITEM_UUID = 3;  // /events/uuid/*

	/**
	 * Any URI outside these three patterns yields NO_MATCH, which delete, insert, query, update
	 * and getType reject with an exception.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.eventprovider", "events", EVENT_LIST);
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.eventprovider", "events/#", EVENT_ITEM_ID);
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.eventprovider", "events/uuid/*", EVENT_ITEM_UUID);
	} 


	private EventDatabaseHelper dbHelper;

	public EventProvider() {}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {

		logger.debug("Calling {} on event database", method);

		try {
			// valueOf throws for any name that is not a VacuumType constant (NullPointerException
			// for null), and the catch below logs and swallows it, so the caller gets an empty
			// Bundle in every case.
			VacuumType vacuumType = VacuumType.valueOf(method);
			switch(vacuumType) {
			case VACUUM:
				// The SQL text comes from the enum's label, and closing the statement in finally
				// releases it even if execution throws.
				SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(vacuumType.label);
				try {
					statement.execute();
				} finally {
					statement.close();
				}
				break;
			// Any other constant is accepted but does nothing.
			default:
				break;
			}
		} catch(Exception e) {
			logger.error("Method "+method+" is not allowed for provider - IGNORING");

		}

		return Bundle.EMPTY;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		logger.trace("delete (uri=" + uri + ")");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		// Only the list URI is accepted, so an item URI cannot delete a single row; the caller's
		// selection picks the rows, and a null selection deletes all of them.
		switch (uriMatcher.match(uri)) {
		case EVENT_LIST:
			String table = "events";
			count = db.delete(table, selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// Observers of the given URI are notified even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Provides MIME type for given URI
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case EVENT_LIST:
			return "vnd.android.cursor.dir/vnd.ait.event";
		case EVENT_ITEM_ID:
		case EVENT_ITEM_UUID:
			return "vnd.android.cursor.item/vnd.ait.event";
		default:
			throw new IllegalArgumentException("EventProvider - unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		logger.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case EVENT_LIST:

			// A caller-supplied ts_last_op is kept, and only a missing one is filled from Clock;
			// the caller's ContentValues object is changed in place.
			if (!values.containsKey("ts_last_op")) {
				
				long currentWallTime = Clock.now(); 
				values.put("ts_last_op", currentWallTime);
			}

			
			// With CONFLICT_IGNORE a row that breaks a constraint is skipped and -1 is returned
			// instead of an exception, and the check below treats that as an existing event.
			long _id = db.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (_id > 0) {
				// The new row's URI is the contract URI with the numeric id appended, e.g. id 42
				// adds the segment 42.
				Uri entryUri = ContentUris.withAppendedId(EventContract.CONTENT_URI, _id);

				// notify the content resolver about the inserted event
				getContext().getContentResolver().notifyChange(entryUri, null);

				// return the URI to the inserted event
				return entryUri;
			} else {
				logger.warn("Won't insert already existing event: "+values.get("uuid"));
				// Null tells the caller that no row was added, and no change notification is sent.
				return null;
			}
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new EventDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Runs a query against the database
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {

		logger.trace("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String table = "events";
		qb.setTables(table);

		// item URIs restrict the query to a single row
		switch (uriMatcher.match(uri)) {
		case EVENT_LIST:
			// all events are being selected. this will not change the given where
			// clause
			break;
		case EVENT_ITEM_ID:
			// The matcher's # pattern admits only digits, so the segment placed in this clause is
			// a number.
			qb.appendWhere(String.format(Locale.US, "_id == '%s' ", uri.getLastPathSegment()));
			break;
		case EVENT_ITEM_UUID:
			qb.appendWhere("uuid == ");
			// The uuid is escaped as an SQL string literal, and the builder joins this clause with
			// the caller's selection by AND.
			qb.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		Cursor resultCursor = qb.query(db, projection, selection, selectionArgs, null, null,
				orderBy);


		// let the cursor know when the underlying data changes
		resultCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		logger.trace("update(uri=" + uri + ")");

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// if URI was called on a single event then update that row
		switch (uriMatcher.match(uri)) {
		// Only a single row addressed by id can be updated; the list and uuid URIs throw.
		case EVENT_ITEM_ID:
			// event type and payload must not be changed, so they are stripped here
			values.remove("type");
			values.remove("payload");
			
			// Unlike insert, update always overwrites ts_last_op, even when the caller supplies
			// one.
			values.put("ts_last_op", Clock.now());

			// The id goes directly into the where text, and a non-empty caller clause is added in
			// parentheses after AND so that its OR terms stay grouped; e.g. id 7 and where "seen =
			// 1" give "_id = 7 AND (seen = 1)". db.update returns the number of rows affected.
			int updatedColumns = db.update("events", values, "_id = "
					+ uri.getLastPathSegment()
					+ (where != null && where.length() > 0 ? " AND (" + where + ")" : ""), whereArgs);
			logger.debug(String.format(Locale.US, "Updated %d columns", updatedColumns));
			return updatedColumns;
		case EVENT_ITEM_UUID:
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}

	}
}

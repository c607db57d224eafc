/*
 * Content provider for a medication table that only adds and reads rows, because delete and update
 * always throw. Rows are addressed by the list URI or by a uuid as the last path segment. Insert
 * builds the returned item URI from the inserted uuid value, so that URI can be passed back to
 * query. The helper created in onCreate backs every database access, and call runs a vacuum on
 * request.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;

import app.db.util.VacuumType;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The diabcare medication {@link ContentProvider}
 */
public class MedicationProvider extends ContentProvider {

	private static final Logger logger = LoggerFactory.getLogger(MedicationProvider.class);


	private static final int MEDICATION_LIST = 1;       // /medication
	/**
	 * The wildcard matches exactly one path segment, so a uuid containing a slash does not match
	 * and is rejected.
	 */
	private static final int MEDICATION_ITEM_UUID = 2;  // /medication/*

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.medicationprovider", "medication", MEDICATION_LIST);
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.medicationprovider", "medication/*", MEDICATION_ITEM_UUID);
	} 


	private MedicationDatabaseHelper dbHelper;

	public MedicationProvider() {}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		
		logger.debug("Calling {} on medication database", method);

		try {
			// Unknown or null method names make valueOf throw; the exception is only logged, so an
			// empty Bundle is returned in every case.
			VacuumType vacuumType = VacuumType.valueOf(method);
			switch(vacuumType) {
			case VACUUM:
				// The statement is closed in finally, so it is released even if the vacuum fails.
				SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(vacuumType.label);
				try {
					statement.execute();
				} finally {
					statement.close();
				}
				break;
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

		// deleting entries is not allowed
		throw new UnsupportedOperationException("Must not delete entries from the medication DB " + uri);
	}

	/**
	 * Provides MIME type for given URI
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MEDICATION_LIST:
			return "vnd.android.cursor.dir/vnd.ait.medications";
		case MEDICATION_ITEM_UUID:
			return "vnd.android.cursor.item/vnd.ait.medication";
		default:
			throw new IllegalArgumentException("MedicationProvider - unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		logger.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case MEDICATION_LIST:
			// insertOrThrow raises SQLException on a constraint failure instead of returning -1,
			// so duplicates reach the caller, unlike in EventProvider, which ignores conflicts.
			long _id = db.insertOrThrow("medication", null, values);

			if (_id > 0) {
				// The returned URI ends in the new row's uuid, as query expects for an item URI.
				Uri entryUri = MedicationContract.CONTENT_URI.buildUpon()
						.appendPath(values.getAsString("uuid")).build();

				// notify the content resolver about the inserted medication supplement 
				getContext().getContentResolver().notifyChange(entryUri, null);

				// return the URI to the inserted supplement
				return entryUri;
			} else {
				// Reached only if the insert returned a non-positive id without throwing.
				throw new SQLException("Failed to insert row into " + uri);
			}
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new MedicationDatabaseHelper(getContext());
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

		String table = "medication";
		qb.setTables(table);

		// an item URI restricts the query to a single row
		switch (uriMatcher.match(uri)) {
		// With no uuid restriction, the caller's selection alone decides which rows are returned.
		case MEDICATION_LIST:
			// all medication supplements are being selected. this will not change the given where
			// clause
			break;
		case MEDICATION_ITEM_UUID:
			// The uuid segment is escaped as a string literal and joined by AND with any selection
			// from the caller.
			qb.appendWhere("uuid == ");
			qb.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		// The cursor is returned without a notification URI, so it is not registered for change
		// notifications.
		Cursor resultCursor = qb.query(db, projection, selection, selectionArgs, null, null,
				orderBy);
		
		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Rows cannot be changed through this provider; any update throws.
		throw new UnsupportedOperationException("Must not update entries from the medication DB " + uri);
	}
}

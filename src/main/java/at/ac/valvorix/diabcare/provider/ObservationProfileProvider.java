/*
 * Content provider for observation profiles and for profile-to-UI reference rows, with an optional
 * locale query parameter that is stored on insert and filters profile queries. Profiles can be
 * listed, fetched by name or inserted under a name taken from the path. They can be deleted only
 * through the list URI, which also clears the profile factory's cache. Reference rows can be
 * inserted and listed, update always throws, and call runs a vacuum. Locale strings go through
 * LocaleParser, and only the language of the parsed result is used.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.util.LocaleParser;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;

import app.db.util.VacuumType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservationProfileProvider extends ContentProvider {

	private static final Logger logger = LoggerFactory.getLogger(ObservationProfileProvider.class);


	private static final int PROFILE_LIST = 1;       // /Profile
	private static final int PROFILE_ITEM_UID = 2;    // /Profile/<name>
	private static final int PROFILE_REFMAP = 3;     // /Profile2UiRef

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.observationprofileprovider", "Profile", PROFILE_LIST);
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.observationprofileprovider", "Profile/*", PROFILE_ITEM_UID);
		// Profile names are a single path segment, so a name containing a slash does not match.
		uriMatcher.addURI("at.ac.valvorix.herzmobil2.observationprofileprovider", "Profile2UiRef", PROFILE_REFMAP);
	} 


	private ObservationProfileDatabaseHelper dbHelper;

	public ObservationProfileProvider() {}

	
	/**
	 * Adds a "locale = ?" clause and binds the parsed locale's language when the URI carries a
	 * locale parameter that LocaleParser accepts; e.g. a locale with language de and country AT
	 * binds "de". It returns whether a clause was added so the caller knows to join further
	 * clauses with AND. An absent parameter, or one for which parse returns null, adds nothing.
	 */
	private boolean applyLocaleFilter(final Uri uri, final SQLiteQueryBuilder qb, final List<String> args) {
		
		boolean where = false;
		
		String localeLang = uri.getQueryParameter("locale");
		
		logger.debug("Locale Parameter: "+localeLang); 
		
		if(localeLang!=null) {
			Locale locale = LocaleParser.parse(localeLang);
			if(locale!=null) {
				qb.appendWhere("locale = ?");
				args.add(locale.getLanguage());
				where = true;
			}
		}
		return where;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {

		logger.debug("Calling {} on observation profile database", method);

		try {
			// valueOf throws for unknown or null names, and the catch only logs, so an empty
			// Bundle is always returned.
			VacuumType vacuumType = VacuumType.valueOf(method);
			switch(vacuumType) {
			case VACUUM:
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

		logger.debug(".delete");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		// Only the list URI deletes profiles, and the caller's selection decides which ones;
		// reference rows in Profile2UiRef are not touched.
		case PROFILE_LIST:

			// evict the profile cache
			logger.info("Deleting all profile definitions and evict cache");
			// The cache is cleared before the delete runs, so it is emptied even if the delete
			// then throws or removes no rows.
			AbstractObservationProfile.ObservationProfileFactory.clearCache();
			
			int count;
			String table = "Profile";
			
			count = db.delete(table, selection, selectionArgs);

			return count;
			
		default: 
			throw new UnsupportedOperationException("Must not delete entries from the profile DB with " + uri);
		}
	}

	/**
	 * Provides MIME type for given URI
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case PROFILE_LIST: 
			return "vnd.android.cursor.dir/vnd.ait.observationprofile";
		case PROFILE_ITEM_UID:
			return "vnd.android.cursor.item/vnd.ait.observationprofile";
		case PROFILE_REFMAP:
			return "vnd.android.cursor.item/vnd.ait.profile2ui_reference";
		default:
			throw new IllegalArgumentException("EventProvider - unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		logger.trace("insert (uri=" + uri + ", values=" + values.toString() + ")");

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long _id;
		String table;

		String profileName = null;
		// Read for both profile cases and ignored for reference rows.
		String localeLang = uri.getQueryParameter("locale");

		switch (uriMatcher.match(uri)) {
		case PROFILE_ITEM_UID:

			// For an item URI, the last segment replaces any name already present in the values.
			profileName = uri.getLastPathSegment();

			logger.trace("Inserting a profile under the name: "+profileName);

			// note that there is no break here: the profile is inserted
			// like a fully defined one, under the name from the URI
			if(profileName!=null) {
				values.put("name", profileName);
			}
			
		case PROFILE_LIST:

			logger.trace("Inserting a fully defined profile");
			
			// A locale parameter that LocaleParser accepts overrides any locale in the values;
			// otherwise the values keep their own locale, if they have one.
			if(localeLang!=null) {
		
				// check if locale is parsable
				Locale locale = LocaleParser.parse(localeLang);
				if(locale!=null) {
					logger.debug("Setting explicitly defined locale from query parameter: "+locale);
					values.put("locale", locale.getLanguage());
				}				
			}

			
			table = "Profile";
			// insertOrThrow turns a constraint failure into an SQLException for the caller, so a
			// profile insert never fails silently.
			_id = db.insertOrThrow(table, null, values);

			if (_id > 0) {
				// The returned URI is the profile table URI with the numeric row id appended.
				Uri entryUri = 
						ContentUris.withAppendedId(ObservationProfileContract.ProfileTable.CONTENT_URI, _id);

				// notify the content resolver about the inserted profile 
				getContext().getContentResolver().notifyChange(entryUri, null);

				// return the URI to the inserted profile
				return entryUri;
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		case PROFILE_REFMAP:

			logger.trace("Inserting a ui reference: "+values);

			table = "Profile2UiRef";
			// A conflicting reference row is skipped instead of raising; _id is then -1, which is
			// only logged, and the request URI is returned either way.
			_id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			logger.debug("Inserted row for reference mapping "+_id);

			// notify the content resolver forcefully 
			getContext().getContentResolver().notifyChange(uri, null);
			// Observers of the request URI are notified whether or not a row was added.
			return uri;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ObservationProfileDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Runs a query against the database
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String table;

		// arguments for the where clauses appended here; merged with the given selection arguments
		List<String> queryArgs = new ArrayList<String>();
		boolean where = false;
		switch (uriMatcher.match(uri)) {
		case PROFILE_LIST:
			// all profiles are being selected. this will not change the given where
			// clause
			logger.debug("Listing all the profiles");
			table = "Profile";
			qb.setTables(table);
			where = applyLocaleFilter(uri,qb,queryArgs);
			break;
		case PROFILE_ITEM_UID:
			logger.debug("Getting profile "+uri.getLastPathSegment());		
			table = "Profile";
			qb.setTables(table);
			where = applyLocaleFilter(uri,qb,queryArgs);
			// When a locale clause was added, the name test is joined with AND; e.g. locale=x on
			// Profile/y gives "locale = ? AND name = ?" with the args in that order.
			qb.appendWhere(""+(where?" AND ":"")+"name"+" = ?");
			queryArgs.add(uri.getLastPathSegment());
			break;
		case PROFILE_REFMAP:
			logger.debug("Listing all ui references");
			table = "Profile2UiRef";
			qb.setTables(table);
			// Reference rows are not filtered by locale or name here; only the caller's selection
			// applies.
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}
		
		// When clauses were appended, their args must be merged first, e.g. added args [a, b] and
		// selectionArgs [c] become [a, b, c].
		if(!queryArgs.isEmpty()) {
			List<String> mergedArgs = new ArrayList<String>();
			mergedArgs.addAll(queryArgs); // add the new ones, their clause precedes the selection
			// Null or empty caller args add nothing to the merged list.
			if(selectionArgs!=null && selectionArgs.length>0) // add the original args
				mergedArgs.addAll(Arrays.asList(selectionArgs));
			
			selectionArgs = mergedArgs.toArray(new String[mergedArgs.size()]);	
		}

		Cursor resultCursor = qb.query(db, projection, selection, selectionArgs, null, null,
				orderBy);

		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Profiles cannot be changed through this provider; any update throws.
		throw new UnsupportedOperationException("Must not update entries from the observation profile DB " + uri);
	}
}

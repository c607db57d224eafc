/*
 * Builds and versions the SQLite file behind the observation profile contract. It has a Profile
 * table that holds profile content per name and locale, and a Profile2UiRef table that maps a
 * profile name to a UI reference. Column names come from the contract interfaces, while the table
 * names are literal strings equal to the contract URI path segments. An upgrade either keeps all
 * data or drops and recreates both tables.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileUiRefTable;

public class ObservationProfileDatabaseHelper extends SQLiteOpenHelper {


    private static final int CUR_DB_VERSION = 3;
    private static final Logger LOG = LoggerFactory.getLogger(ObservationProfileDatabaseHelper.class);

    public ObservationProfileDatabaseHelper(Context context) {
        super(context, "profile.db", null, CUR_DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.info("Creating database for observation profiles");
        // UNIQUE(name, locale) ON CONFLICT REPLACE means that a second insert for an existing name
        // and locale pair deletes the old row and stores the new one instead of failing.
        db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL," +
                        "UNIQUE(%s, %s) ON CONFLICT REPLACE" +
                        ");",
                "Profile",
                ProfileTable._ID, ProfileTable.NAME, ProfileTable.CONTENT, ProfileTable.LOCALE,
                ProfileTable.NAME, ProfileTable.LOCALE
        ));

        db.execSQL(String.format(Locale.ENGLISH,
                "CREATE INDEX IF NOT EXISTS IDX_NAME ON %s (%s)",
                "Profile", ProfileTable.NAME)
        );


        // profile is UNIQUE with no conflict clause, so each profile name has at most one UI
        // reference, and a duplicate insert fails rather than replacing the row.
        db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s TEXT NOT NULL UNIQUE, " +
                        "%s TEXT NOT NULL" +
                        ");",
                "Profile2UiRef",
                ProfileUiRefTable._ID, ProfileUiRefTable.PROFILE, ProfileUiRefTable.UI_REFERENCE
        ));

         db.execSQL(String.format(Locale.ENGLISH,
                 "CREATE INDEX IF NOT EXISTS IDX_NAME ON %s (%s)",
                 "Profile2UiRef", ProfileUiRefTable.PROFILE)
         );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.info("Upgrading observation profile database from version " +oldVersion+ " to " + newVersion);

        // -- Versions 1 and 2 need no changes
        if(oldVersion == 1 || oldVersion == 2){
            LOG.info("Nothing to do");
        } else {
            LOG.info("Will destroy and recreate");
            // Both tables must be dropped before onCreate, because its CREATE TABLE statements
            // have no IF NOT EXISTS and would fail on a table that still exists.
            db.execSQL("DROP TABLE IF EXISTS Profile");
            db.execSQL("DROP TABLE IF EXISTS Profile2UiRef");
            onCreate(db);
        }
    }
}

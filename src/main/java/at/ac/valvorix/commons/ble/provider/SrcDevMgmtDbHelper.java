/*
 * Creates and migrates the SQLite database behind the source device table. The table holds one
 * SrcDevMgmt row per supported measurement type, and its device columns start empty until updates,
 * such as the scanner dialog's, fill them in. Both onCreate and onUpgrade seed these rows through
 * insertMsmtTypes, which ignores conflicts on the unique MSMT_TYPE, so seeding can run any number
 * of times. Each upgrade step runs only when the old version number calls for it.
 */
package at.ac.valvorix.commons.ble.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.nomenclature.DeviceProfile;
import app.nomenclature.VendorSpecProfile;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrcDevMgmtDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * migration step there needs its own fromVersion guard.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "srcDevMgmt.db";
	private static final Logger LOG =  LoggerFactory.getLogger(SrcDevMgmtDbHelper.class);

    /**
     * Measurement types inserted into the table.
     */
	private static final String[] SUPPORTED_MSMT_TYPES = {
        DeviceProfile.MDC_DEV_SPEC_PROFILE_GLUCOSE.toString(),
        DeviceProfile.MDC_DEV_SPEC_PROFILE_SCALE.toString(),
        DeviceProfile.MDC_DEV_SPEC_PROFILE_BP.toString(),
        VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_STEPCOUNTER.toString()
	};

	public SrcDevMgmtDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Adds the LAST_SEEN column when migrating from older versions.
     *
     * @param db
     */
    private void addLastSeenColumn(final SQLiteDatabase db) {
        final String LAST_SEEN = "LAST_SEEN";
        final String execStr1 = String.format(Locale.ENGLISH,
                "ALTER TABLE SrcDevMgmt ADD COLUMN %s TEXT;", LAST_SEEN);
        db.execSQL(execStr1);
    }

    private void insertMsmtTypes(final SQLiteDatabase db) {
        for (final String msmtType : SUPPORTED_MSMT_TYPES) {
            final ContentValues cv = new ContentValues();
            cv.put(SrcDevMgmtContract.SrcDevMgmtColumns.MSMT_TYPE, msmtType);
            // CONFLICT_IGNORE skips a type that already has a row, so on an upgraded database this
            // adds only the types that are still missing.
            final long id = db.insertWithOnConflict("SrcDevMgmt", null,
                    cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        LOG.debug(".onCreate SrvDevMgmt");
		// A fresh table already has LAST_SEEN and both indexes, so onCreate needs none of the
		// migration steps.
		final String CREATE_SRC_DEV_MGMT = "CREATE TABLE SrcDevMgmt (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"MSMT_TYPE TEXT UNIQUE NOT NULL," +
				"HUMAN_READABLE TEXT," +
				"DEVICE_TYPE TEXT," +
                "CONNECTION TEXT," +
                "LAST_SEEN TEXT);";
        db.execSQL(CREATE_SRC_DEV_MGMT);

        createIndex(db, "IDX_MSMT_TYPE", "SrcDevMgmt", "MSMT_TYPE");
        createIndex(db, "IDX_CONNECTION", "SrcDevMgmt", "CONNECTION");

        insertMsmtTypes(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        LOG.debug(".onUpgrade {} -> {}", fromVersion, toVersion);

        // Seeding runs on every upgrade, so types added later to SUPPORTED_MSMT_TYPES also reach
        // older databases.
        insertMsmtTypes(db);

        /* migrate step by step */
        if (fromVersion < 3) {
            // Databases older than version 3 lack the LAST_SEEN column and the CONNECTION index
            // that onCreate builds for new ones.
            addLastSeenColumn(db);
            createIndex(db, "IDX_CONNECTION", "SrcDevMgmt", "CONNECTION");
        }
    }


    /**
     * Create index column on demand
     *
     * @param db        Database handle
     * @param idxname   Index column name
     * @param table     Table name
     * @param column    Target column name
     */
    private void createIndex(final SQLiteDatabase db,
                             final String idxname, final String table, final String column) {
        // IF NOT EXISTS lets onCreate and onUpgrade both ask for the same index without the
        // statement failing.
        String createidxqry = "CREATE INDEX IF NOT EXISTS %s ON %s(%s)";
        String stmt = String.format(Locale.ENGLISH, createidxqry, idxname, table, column);
        db.execSQL(stmt);
    }
}

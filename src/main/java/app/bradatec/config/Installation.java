/*
 * Builds and caches one per-process record holding the installation ID and a user-agent string.
 * The constructor first copies an ID stored under a legacy key. If no ID exists, it runs a
 * one-time setup that disables accounts, wipes app data and stores a new ID. That ID is either the
 * hex SHA-1 of an IMEI read from a content provider or a random UUID. The ID is then read back
 * from the default shared preferences before buildUserAgent runs, because the user agent embeds
 * it.
 */
package app.bradatec.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import app.util.format.HexDumper;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Installation {

    private static final Logger log = LoggerFactory.getLogger(Installation.class);
    private static Installation instance = null;
    private final String userAgent;
    private final String installationId;

    private Installation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Runs before the existence check, so a migrated legacy ID counts as present and skips the
        // one-time setup.
        migrateLegacyId(preferences);

        if (!preferences.contains("at.ac.valvorix.commons.droid.application.Installation.ID")) {
            initInstallation(context);
        }

        // initInstallation saves with apply, which updates the in-memory default preferences at
        // once, so this read sees the new ID.
        this.installationId = preferences.getString("at.ac.valvorix.commons.droid.application.Installation.ID", null);
        this.userAgent = buildUserAgent(context);

    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed in
     * later calls is not used.
     */
    public static synchronized Installation getInstance(Context context) {
        if (instance == null) {
            instance = new Installation(context);
        }
        log.trace("get Installation: {}", System.identityHashCode(instance));
        return instance;
    }

    private String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MODEL);
        builder.append("/");
        builder.append(Build.VERSION.RELEASE);

        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
            builder.append(" ").append(packageInfo.packageName);
            builder.append("/").append(packageInfo.versionName);
            // The result reads <model>/<release> <package>/<versionName>(<versionCode>):<id>. If
            // the package lookup fails, only <model>/<release> remains.
            builder.append("(").append(packageInfo.versionCode).append("):").append(this.installationId);
        } catch (PackageManager.NameNotFoundException e) {
            Installation.log.error("Package Name not found while building user agent string");
        }

        return builder.toString();
    }

    private static void initInstallation(Context context) {
        Installation.log.info("*** <One Time Init> ***");
        AccountUtils.disableAccounts(context);
        CacheCleaner.clearAppData(context);
        // This random UUID is kept whenever the provider returns no row, access is refused, or
        // SHA-1 is unavailable.
        String id = UUID.randomUUID().toString();
        Cursor q = null;
        try {
            Uri uri = Uri.parse("content://at.ac.valvorix.commons.provider.identity/imei");
            q = context.getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if ((q != null) && q.moveToFirst()) {
                log.debug("Got imei");
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    // The first column of the first row is hashed, so the stored ID holds the
                    // digest's hex, not the raw value.
                    id = HexDumper.toHex(digest.digest(q.getString(0).getBytes()));
                } catch (NoSuchAlgorithmException nae) {
                    log.error("SHA-1 hash not available - will not use IMEI as installation ID: " + nae);
                }
            } else {
                log.debug("No imei identity provider available - using random uuid");
            }
        } catch (SecurityException se) {
            log.error("Not allowed to access identity provider to receive IMEI - will use random uuid instead");
        } finally {
            if (q != null) {
                // Closing in finally releases the cursor both after success and after a
                // SecurityException.
                q.close();
            }
        }
        Installation.log.debug("Persisting installation ID: " + id);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("at.ac.valvorix.commons.droid.application.Installation.ID", id);
        editor.apply();
        Installation.log.info("*** </One Time Init> ***");
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public static String getServiceName(Context context) {
        if (context != null) {
            // Looks up the app_name string resource by name; getIdentifier returns 0 when it is
            // absent, which leads to a null result.
            int serviceId = context.getResources().
                    getIdentifier("app_name", "string", context.getPackageName());
            if (serviceId > 0) {
                String hostname = context.getResources().getString(serviceId);
                // Reading BuildInfo the first time runs its static initializer, which fails unless
                // AppContext.init was called earlier.
                if (BuildInfo.debuggable) {
                    log.debug("Adding DEBUG prefix to service name");
                    hostname = "---STAGING---" + hostname;
                }
                return hostname;
            }
        }
        return null;
    }

    public String getInstallationId() {
        return this.installationId;
    }

    private static void migrateLegacyId(SharedPreferences prefs) {
        // Only copies the value and leaves the legacy key in place, so every new instance repeats
        // the copy.
        if (prefs.contains("installation_id")) {
            log.info("Detected a legacy DM2 installation -> migrating...");
            prefs.edit().putString("at.ac.valvorix.commons.droid.application.Installation.ID",
                    prefs.getString("installation_id", null)).apply();
        }
    }

}

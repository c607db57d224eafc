/*
 * Runs the app's startup work in onCreate in a fixed order. It installs the crash handler first,
 * then gets the Installation instance, initialises Piwik analytics and the SecretCipher instance,
 * and runs upgrade work when the installed version code is higher than the saved one. After that
 * it registers a locale receiver that clears caches, applies the stored logging level, and from
 * API 21 on schedules the hygiene job and any reader jobs for API-managed device sources. The
 * default SharedPreferences hold the shared state: the saved version and the logging level.
 * Because checkAppUpgrade runs before applyLogLevel, a level written during an upgrade takes
 * effect in the same start.
 */
package app.crash;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.purge.HygieneJob;
import at.ac.valvorix.commons.thirdparty.fitbit.FitbitApiReaderJob;
import at.ac.valvorix.commons.thirdparty.otr.OtrApiReaderJob;
import at.ac.valvorix.commons.thirdparty.polar.PolarApiReaderJob;
import at.ac.valvorix.commons.thirdparty.withings.WithingsApiReaderJob;
import at.ac.valvorix.diabcare.event.EventBroadcastReceiver;
import at.ac.valvorix.herzmobil2.R;

import app.crypto.SecretCipher;
import app.jobs.JobSchedulerHelper;
import app.bradatec.config.Installation;
import app.observation.db.QueryHelper;

import ch.qos.logback.classic.Level;

import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
    /**
     * Package-visible so that CrashHandler logs uncaught exceptions through the same logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(App.class);

    /**
     * Assigned in onCreate, so it is null for any code that runs before it.
     */
    protected Installation appComponent;

    /**
     * Static so that LocaleChangeReceiver, which holds no App reference, can trigger cache
     * eviction.
     */
    static void clearAllCaches() {
        evictCaches();
    }

    /**
     * For example, saved 265 and installed 270 stores 270 and then calls onAppUpgrade(265, 270).
     * On a first install the saved value is the default -1, so onAppUpgrade(-1, 270) runs.
     */
    private void checkAppUpgrade() {
        int savedVersion;
        int myCurVersion;
        try {
            myCurVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            System.err.println("Couldn't get my own version code - skipping onUpgrade check");
            // Using -1, the same value as the preference default, keeps the check below false when
            // the version code can't be read.
            myCurVersion = -1;
        }
        savedVersion = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("at.ac.valvorix.commons.application.CUR_APP_VER", -1);
        // The comparison is strictly greater, so a reinstall of the same version or a downgrade
        // does nothing and leaves the stored value as it is.
        if (myCurVersion > savedVersion) {
            System.out.println("onAppUpgrade "+savedVersion+" -> "+myCurVersion);
            // The new version is stored before onAppUpgrade runs, so the upgrade work runs once
            // per version even if it fails.
            saveAppVersion(myCurVersion);
            onAppUpgrade(savedVersion, myCurVersion);
        }
    }

    /**
     * Called on every locale change through clearAllCaches.
     */
    private static void evictCaches() {
        LOG.info("Will evict all known caches");
        MeasurementHelper.evictTypeDrawableCache();
        AbstractObservationProfile.ObservationProfileFactory.clearCache();
    }

    /**
     * Only called from onCreate inside its LOLLIPOP check.
     */
    @TargetApi(21)
    private void rescheduleBackgroundJobs() {
        LOG.info("Ensuring background reader jobs are scheduled");
        String[] inputProjection = {"MSMT_TYPE", "DEVICE_TYPE"};
        String [] supportedManagedDeviceTypes = new String[]{
                DeviceType.WITHINGS_API.toString(),
                DeviceType.FITBIT_API.toString(),
                DeviceType.POLAR_API.toString(),
                DeviceType.OTR_API.toString()
        };
        // The selection is bound to the four device type names passed as selection arguments
        // below.
        String selection = "DEVICE_TYPE" + QueryHelper.createPlaceholders(supportedManagedDeviceTypes.length);

        // The query may return null. The check below and the try block at the end of this method
        // handle that case.
        Cursor maybeManagedSources = getContentResolver().query(SrcDevMgmtColumns.CONTENT_URI, inputProjection, selection, supportedManagedDeviceTypes, null);

        // With no matching rows, no JobSchedulerHelper is created and no job is checked.
        if (maybeManagedSources != null && maybeManagedSources.getCount() > 0
            ) {
            JobSchedulerHelper jobHelper = JobSchedulerHelper.create(this);
            // The set is read once and is not updated inside the loop, so every row of a device
            // type with no pending job calls that type's schedule method.
            Collection<Integer> scheduledJobIds = jobHelper.getPendingJobIds();
            while (maybeManagedSources.moveToNext()) {
                String measurementType = maybeManagedSources.getString(maybeManagedSources.getColumnIndex("MSMT_TYPE"));
                String deviceType = maybeManagedSources.getString(maybeManagedSources.getColumnIndex("DEVICE_TYPE"));
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // DeviceType constant. The default branch only catches constants outside the four
                // handled here.
                switch (DeviceType.valueOf(deviceType)) {
                    case FITBIT_API:
                        if (!scheduledJobIds.contains(FitbitApiReaderJob.JOB_ID)) {
                            LOG.info("Managed Fitbit reader found for {} but no job scheduled -> reschedule", measurementType);
                            FitbitApiReaderJob.scheduleJob(this);
                        }
                        break;
                    case WITHINGS_API:
                        if (!scheduledJobIds.contains(WithingsApiReaderJob.JOB_ID)) {
                            LOG.info("Managed Withings reader found for {} but no job scheduled -> reschedule", measurementType);
                            WithingsApiReaderJob.scheduleJob(this);
                        }
                        break;
                    case POLAR_API:
                        if (!scheduledJobIds.contains(PolarApiReaderJob.JOB_ID)) {
                            LOG.info("Managed Polar reader found for {} but no job scheduled -> reschedule", measurementType);
                            PolarApiReaderJob.schedule(this);
                        }
                        break;
                    case OTR_API:
                        if (!scheduledJobIds.contains(OtrApiReaderJob.JOB_ID)) {
                            LOG.info("Managed OTR reader found for {} but no job scheduled -> reschedule", measurementType);
                            OtrApiReaderJob.scheduleJob(this);
                        }
                        break;
                    default:
                        LOG.error("Couldn't ensure scheduled job for unknown device: " + deviceType);
                }
            }
        }
        // A null cursor makes close throw NullPointerException, which is caught and logged here.
        try {
            maybeManagedSources.close();
        } catch (NullPointerException npx) {
            LOG.error("Couldn't close reader cursor while checking for scheduled bg jobs");
        }
    }

    /**
     * The level is stored as a numeric string. Both 0 and 1 select ALL, and 2 through 6 select
     * TRACE, DEBUG, INFO, WARN and ERROR, so "4" gives INFO. Any other number is logged and leaves
     * the root level unchanged.
     */
    private void applyLogLevel() {
        // The cast needs logback to be the SLF4J binding. Setting the root logger's level covers
        // every logger that has no level of its own.
        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (rootLogger != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String level = prefs.getString(
                    getString(R.string.logging_level_key),
                    null
            );
            switch (Integer.parseInt(level)) {
                case 0:
                case 1:
                    LOG.debug("setLogLevel: ALL");
                    rootLogger.setLevel(Level.ALL);
                    break;
                case 2:
                    LOG.trace("setLogLevel: TRACE");
                    rootLogger.setLevel(Level.TRACE);
                    break;
                case 3:
                    LOG.debug("setLogLevel: DEBUG");
                    rootLogger.setLevel(Level.DEBUG);
                    break;
                case 4:
                    LOG.info("setLogLevel: INFO");
                    rootLogger.setLevel(Level.INFO);
                    break;
                case 5:
                    LOG.warn("setLogLevel: WARN");
                    rootLogger.setLevel(Level.WARN);
                    break;
                case 6:
                    LOG.error("setLogLevel: ERROR");
                    rootLogger.setLevel(Level.ERROR);
                    break;
                default:
                    LOG.error("Ignoring unknown log level: " + level);
            }
        }
    }

    /**
     * The previous default handler is handed to CrashHandler so it can forward each exception
     * after reporting it. This runs first in onCreate, so exceptions in the later startup steps
     * are reported too.
     */
    private void installCrashHandler() {
        LOG.debug("setUnhandledExceptionLogging: setting up uncaught exception handling");
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        final CrashHandler urchin = new CrashHandler(this, defaultUncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(urchin);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Install the UncaughtExceptionHandler.
        installCrashHandler();
        this.appComponent =  Installation.getInstance(getApplicationContext());
        // Make sure analytics gets initialised
        PiwikAnalytics.init(this);
        // Make sure the crypto store exists
        SecretCipher.getInstance(getApplicationContext());
        // Check for application upgrade
        checkAppUpgrade();

        // listen to locale changes
        registerLocaleReceiver(getApplicationContext());

        // apply log level before processing with sub tasks
        applyLogLevel();

        // Make sure we have the hygiene job scheduled under Lollipop and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Scheduled on every start from API 21 on.
            HygieneJob.scheduleHygiene(this);
            // Make sure background reader jobs are scheduled for managed device types
            rescheduleBackgroundJobs();
        }
    }

    /**
     * Registered on the application context with no matching unregister call, so it stays active
     * for the life of the process.
     */
    private void registerLocaleReceiver(Context context) {
        context.registerReceiver(new LocaleChangeReceiver(), new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Static nested class, so it keeps no reference to an App instance and reaches the caches
     * through the static clearAllCaches.
     */
    private static final class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("Locale change detected - will evict all known caches");
            App.clearAllCaches();
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so later
     * reads in the same start see the new value.
     */
    private void saveAppVersion(int version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("at.ac.valvorix.commons.application.CUR_APP_VER", version);
        ed.apply();
    }

    /**
     * The analytics event label is "old -> new", for example "-1 -> 270" on a first install.
     */
    protected void onAppUpgrade(int oldVer,
                                int newVer) {
        LOG.debug("onAppUpgrade "+oldVer+" -> "+newVer);
        // Report the upgrade to analytics
        PiwikAnalytics.trackEvent("Installation", String.format(Locale.US, "%d -> %d", oldVer, newVer));
        // Notify the event receiver about the upgrade
        final Intent intent = new Intent(this, EventBroadcastReceiver.class);
        // The broadcast names EventBroadcastReceiver as its component, so only that receiver gets
        // it.
        intent.setAction("at.ac.valvorix.diabcare.event.EventBroadcastReceiver.ACTION_ON_APP_UPGRADE");
        this.sendBroadcast(intent);
        // Every upgrade to version 270 or later overwrites the logging level preference with "4".
        // applyLogLevel maps that value to INFO later in the same onCreate.
        if (newVer >= 270) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor ed = prefs.edit();
            String level = "4";
            LOG.info("Adjusting app log level to {}", level);
            ed.putString(this.getString(R.string.logging_level_key), level);
            ed.apply();
        }
    }
}

/*
 * Serves as the app's settings screen and as a static access point for the stored application
 * settings. The static getters read the default SharedPreferences through getAppPreferences, which
 * caches one instance in a static field, loads the XML defaults on first use and fills in a
 * missing Mbrace URI. Numeric settings are stored as strings and parsed on each read. On creation
 * the activity first puts up the OTP protection dialog, then loads the preference XML and wires
 * click and change listeners from the sibling listener classes. A change listener registered in
 * onResume and removed in onPause applies UI timeout and log-level changes at once, and a
 * storage-permission result with request code 201 opens the database export dialog.
 */
package at.ac.valvorix.commons.droid.application.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.JobStatisticActivity;
import at.ac.valvorix.commons.droid.util.OtpBouncer;
import at.ac.valvorix.commons.droid.util.gui.ImeDoneClickListener;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.resources.XmlIds;
import app.resources.XmlRes;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.debug.hook.DebugHook;
import app.debug.impl.DebugDumper;

import ch.qos.logback.classic.Level;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnRequestPermissionsResultCallback so that StoragePermissionClickListener's requests
 * with code 201 are answered in onRequestPermissionsResult here.
 */
public class ApplicationConfigPreferences extends PreferenceActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    static final Logger logger = LoggerFactory.getLogger(ApplicationConfigPreferences.class);

    /**
     * Shared cache of the preferences instance; it is null until getAppPreferences first runs, and
     * registerPrefsListener and unregisterPrefsListener do nothing while it is still null.
     */
    private static SharedPreferences prefs = null;

    /**
     * Resolved once when the class loads, so AppContext must already hold a context by then; every
     * static getter reads through it.
     */
    private static final Context appContext = AppContext.getContext().getApplicationContext();

    private static final String uiHapticKey = AppContext.getContext().getResources()
            .getString(StringIds.ui_haptic_key);

    /**
     * Resolved once at class load rather than on each call; isWipeDownSyncEnabled reads with it.
     */
    private static final String wipeDownSyncKey = AppContext.getContext().getResources()
            .getString(StringIds.wipe_down_sync_key);

    /**
     * Created in onCreate and registered only between onResume and onPause, so changes made while
     * the screen is not in the foreground are not handled by it.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Returns the auto-commit delay in milliseconds.
     */
    public static long getAutocommitDelay() {
        // The setting is stored as a string of seconds with default "1"; e.g. "5" gives 5 * 1000 =
        // 5000 ms. A non-numeric value throws NumberFormatException.
        return Long.parseLong(getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.autocommit_delay_key), "1")) * 1000;
    }

    /**
     * Falls back to the resource default when unset; onCreate uses the result for the list
     * summary.
     */
    public static String getHttpRequestLogging() {
        return getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.http_request_logging_key),
                appContext.getResources().getString(
                        StringIds.http_request_logging_default));
    }

    public static URI getMbraceUri() {
        // The fallback depends on BuildInfo.debuggable, so debuggable builds use a different
        // default URI resource.
        String uriStr = getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.mbrace_uri_key),
                BuildInfo.debuggable ? appContext.getResources().getString(
                        StringIds.mbrace_uri_default_debug) : appContext.getResources().getString(
                        StringIds.mbrace_uri_default));
        URI res = null;
        try {
            res = new URI(uriStr);
        } catch (URISyntaxException e) {
            logger.error("Couldn't understand Mbrace URI: " + uriStr);
        }
        return res;
    }

    /**
     * Gets the SNTP min offset warning value from the preferences - the value is stored in milliseconds.
     */
    public static long getSntpMinOffsetWarningLevel() {
        // Stored as a string of milliseconds and returned without scaling.
        String val = getAppPreferences(appContext).getString(
                appContext.getString(StringIds.sntp_min_offset_ms_warning_level_key),
                appContext.getString(StringIds.sntp_min_offset_ms_warning_level_default));
        return Long.parseLong(val);
    }

    /**
     * Gets the battery critical level from the preferences.
     */
    public static int getBatteryLevelCritical() {
        String val = getAppPreferences(appContext).getString(
                appContext.getString(StringIds.p_batt_level_critical_key),
                appContext.getString(StringIds.p_batt_level_critical_default));
        // Like the other numeric settings here, a non-numeric stored string throws
        // NumberFormatException.
        return Integer.parseInt(val);
    }

    /**
     * Gets the battery low level from the preferences.
     */
    public static int getBatteryLevelLow() {
        String val = getAppPreferences(appContext).getString(
                appContext.getString(StringIds.p_batt_level_low_key),
                appContext.getString(StringIds.p_batt_level_low_default));
        return Integer.parseInt(val);
    }

    /**
     * Returns the socket timeout in seconds.
     */
    public static int getSocketTimeout() {
        // Defaults to "0" when unset; the value is in seconds and is returned unscaled, unlike
        // getUiTimeout and getAutocommitDelay.
        String timeoutSecsStr = getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.socket_timeout_key), "0");
        int timeoutSecs = Integer.parseInt(timeoutSecsStr);
        logger.trace("Socket timeout in seconds: " + timeoutSecs);
        return timeoutSecs;
    }

    public static int getSyncDays() {
        String key = appContext.getResources().getString(StringIds.sync_days_key);
        // Writes the resource default when the key is absent, so the value then also exists for
        // the settings screen; apply updates the in-memory map at once, so the read below already
        // sees it before the disk write finishes.
        if (!getAppPreferences(appContext).contains(key)) {
            // store the default
            SharedPreferences.Editor editor = getAppPreferences(appContext).edit();
            editor.putString(key,
                    appContext.getResources().getString(StringIds.sync_days_default));
            editor.apply();
        }
        String daysStr = getAppPreferences(appContext).getString(key, "0");
        int days = Integer.parseInt(daysStr);
        logger.trace("Sync days count: " + days);
        return days;
    }

    public static int getSyncRetryCount() {
        String retryCountStr = getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.sync_retry_count_key), "0");
        int retryCount = Integer.parseInt(retryCountStr);
        logger.trace("Retry count for sync errors: {}", retryCount);
        return retryCount;
    }

    public static int getThirdPartySyncPeriodDays() {
        String daysStr = getAppPreferences(appContext)
                .getString(
                        appContext.getString(StringIds.third_party_sync_period_days_key),
                        appContext.getString(StringIds.third_party_sync_period_days_default));
        return Integer.parseInt(daysStr);
    }

    /**
     * Returns the timeout for touch protect.
     */
    public static long getTouchProtectTimeout() {
        // Returned as stored, with no scaling, unlike getUiTimeout.
        String protectTimeout = getAppPreferences(appContext)
                .getString(
                        appContext.getResources().getString(
                                StringIds.touch_protect_key),
                        appContext.getResources().getString(
                                StringIds.touch_protect_default));
        return Long.parseLong(protectTimeout);
    }

    /**
     * Returns the UI timeout in milliseconds.
     */
    public static long getUiTimeout() {
        // Stored in seconds with a default of 10 * 60 = 600; the result is scaled to ms, so the
        // default yields 600000. PrefsChangeListener pushes this value to InactivityTimer when the
        // key changes.
        String timeoutSecsStr = getAppPreferences(appContext).getString(
                appContext.getResources().getString(StringIds.ui_timeout_key),
                Long.toString(10 * 60)); // default is 10 minutes
        return Long.parseLong(timeoutSecsStr) * 1000;
    }

    /**
     * Returns whether the App is set to "care" pause modus.
     */
    public static boolean isCarePause() {
        // A missing key reads as false, which lets setCarePause remove the key instead of storing
        // false.
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.care_pause_key), false);
        logger.debug("is care pause: " + res);
        return res;
    }

    /**
     * Checks whether discarded measurements shall be hidden.
     */
    public static boolean isHideDiscardedMeasurements() {
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.hide_discarded_msmt_key), false);
        return res;
    }

    /**
     * Paired with setMissingAccountNoHint; an absent key reads as false.
     */
    public static boolean isMissingAccountNoHint() {
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.missing_account_no_hint_key), false);
        return res;
    }

    /**
     * Paired with setCheckIdOnStartup; an absent key reads as false.
     */
    public static boolean isCheckIdOnStartup() {
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.check_id_startup_key), false);
        return res;
    }

    /**
     * Checks whether the non-project stuff service shall be started.
     */
    public static boolean isNonProjectServiceEnabled() {
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.non_project_service_enabled_key), false);
        return res;
    }

    public static boolean isNfcMultiMeasurement() {
        boolean res = getAppPreferences(appContext).getBoolean(
                appContext.getResources().getString(
                        StringIds.nfc_multi_msmt_key), false);
        return res;
    }

    public static boolean isWipeDownSyncEnabled() {
        // Unlike the other flags here, a missing value counts as enabled.
        boolean res = getAppPreferences(appContext).getBoolean(
                wipeDownSyncKey, true);
        return res;
    }

    private void updateBradatecUrlSummary() {
        // The summary shows the backend URI from the current account's user data under
        // "account_backend_uri", or a stub text when there is no account; both paths fill the same
        // summary resource.
        Preference bradatecUrlPref = findPreference(getString(StringIds.bradatec_url_key));
        Account account = AccountUtils.getAccount(this);
        if (account != null) {
            AccountManager am = AccountManager.get(this);
            String backendUri = am.getUserData(account, "account_backend_uri");
            bradatecUrlPref.setSummary(String.format(getString(StringIds.bradatec_url_summary), backendUri));
        } else {
            bradatecUrlPref.setSummary(getString(StringIds.bradatec_url_summary,
                    getString(StringIds.bradatec_url_summary_stub_no_account)));
        }
    }

    private void updateGcmIdSummary() {
        // The key is a literal rather than a resource string and is read from the cached prefs,
        // which onCreate assigns before onResume calls this; with no stored ID the summary shows
        // the "none" text.
        Preference gcmIdPref = findPreference(
                "at.ac.valvorix.commons.gcm.CURRENT_REG_ID");
        String gcmReg = prefs.getString("at.ac.valvorix.commons.gcm.CURRENT_REG_ID",
                getString(StringIds.gcm_id_summary_none));
        gcmIdPref.setSummary(gcmReg);
    }

    /**
     * if mbrace uri is missing - set it to default.
     */
    private static void initDefaultMbraceUri() {
        // Called from getAppPreferences right after prefs is assigned, so the nested
        // getAppPreferences and getMbraceUri calls return the cached instance instead of
        // recursing. With the key absent, getMbraceUri returns the build-dependent default, which
        // is then persisted.
        String key = appContext.getString(StringIds.mbrace_uri_key);
        if (!getAppPreferences(appContext).contains(key)) {
            // store the default
            String defaultUri = getMbraceUri().toString();
            logger.debug("Mbrace URI isn't provided in prefs - will set default: "
                    + defaultUri);
            SharedPreferences.Editor editor = getAppPreferences(appContext).edit();
            editor.putString(key, defaultUri);
            editor.apply();
        }
    }

    private void updateMbraceUrlSummary() {
        // Formats the summary with the parsed URI, so the text follows what getMbraceUri yields,
        // also after PrefsChangeListener sees a change.
        Preference mbracePref = findPreference(getString(StringIds.mbrace_uri_key));
        mbracePref.setSummary(getString(StringIds.mbrace_url_summary, getMbraceUri()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The protection dialog comes before the preferences are loaded; its negative button or a
        // failed check finishes this activity.
        showProtectionDialog(this);

        // assure that the defaults are set
        prefs = getAppPreferences(this);

        addPreferencesFromResource(XmlIds.pref_application_config);

        // The listener reaches this activity through a WeakReference when it refreshes the Mbrace
        // summary.
        prefsListener = new PrefsChangeListener(new WeakReference<>(this));

        // Both debug checkboxes act as triggers: their click listeners start an action and reset
        // the check state.
        CheckBoxPreference dumpDbPref = (CheckBoxPreference) findPreference(
                getResources().getString(StringIds.dbg_dump_db_key));
        dumpDbPref.setOnPreferenceClickListener(new StoragePermissionClickListener(this, dumpDbPref));

        CheckBoxPreference purgeProfilesPref = (CheckBoxPreference) findPreference(
                getResources().getString(StringIds.dbg_purge_profiles_key));
        purgeProfilesPref.setOnPreferenceClickListener(new PurgeProfilesClickListener(this, purgeProfilesPref));

        ListPreference logLevelPref = (ListPreference) findPreference(
                getResources().getString(StringIds.http_request_logging_key));
        // Set from the stored value here, then kept current by LogLevelChangeListener on each
        // change.
        logLevelPref.setSummary(getString(StringIds.http_request_logging_summary, getHttpRequestLogging()));
        logLevelPref.setOnPreferenceChangeListener(new LogLevelChangeListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(XmlRes.preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionsItemSelected: {}", item);
        // Only the debug job item starts an activity; every item is reported as handled because
        // true is returned unconditionally.
        if (IdRes.dbg_job == item.getItemId()) {
            startActivity(new Intent(this, JobStatisticActivity.class));
        }
        return true;
    }

    @Override
    protected void onPause() {
        logger.debug("De-Registering listener: " + prefsListener);
        // Mirrors the registration in onResume on the same preferences object.
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass is only called on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        logger.debug(".onRequestPermissionsResult: {}", requestCode);
        switch (requestCode) {
            // 201 is the request code used by StoragePermissionClickListener, which also calls
            // this method directly when the permission is already granted.
            case 201:
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logger.info("Write external storage: user accepted permission");
                    // The dialog goes through the framework FragmentManager under fragmentTag,
                    // matching the framework DialogFragment it extends.
                    FragmentManager fm = getFragmentManager();
                    ExportDbDialogFragment dlg = new ExportDbDialogFragment();
                    dlg.show(fm, ExportDbDialogFragment.fragmentTag);

                } else {
                    logger.warn("User did not grant permission - we won't be able to export the databases");
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        logger.debug("Registering listener: " + prefsListener);
        // Registered before the summaries are refreshed; the summaries are rebuilt on each resume
        // because account data and the stored registration ID are not watched by the listener.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(prefsListener);

        super.onResume();
        updateBradatecUrlSummary();
        updateMbraceUrlSummary();
        updateGcmIdSummary();
    }

    public static void setCheckIdOnStartup(boolean checkId) {
        // apply stores asynchronously, but the in-memory value changes immediately, so getters see
        // it at once.
        SharedPreferences.Editor editor = getAppPreferences(appContext).edit();
        editor.putBoolean(
                appContext.getResources().getString(StringIds.check_id_startup_key),
                checkId);
        editor.apply(); // CHEAP ASYNC!!!
    }

    public static void setMissingAccountNoHint(boolean noHint) {
        SharedPreferences.Editor editor = getAppPreferences(appContext).edit();
        editor.putBoolean(
                appContext.getResources().getString(StringIds.missing_account_no_hint_key),
                noHint);
        editor.apply(); // CHEAP ASYNC!!!
    }

    /**
     * Sets the care pause preference; when switched off, the preference is removed.
     */
    public static void setCarePause(boolean newCarePause) {
        // Switching off removes the key instead of writing false; isCarePause reads an absent key
        // as false, so both states read back correctly.
        SharedPreferences.Editor editor = getAppPreferences(appContext).edit();
        if (newCarePause) {
            editor.putBoolean(
                    appContext.getResources().getString(StringIds.care_pause_key),
                    newCarePause);
        } else {
            editor.remove(appContext.getResources().getString(StringIds.care_pause_key));
        }
        editor.apply(); // CHEAP ASYNC!!!

        logger.debug("set care pause to: " + newCarePause);
    }

    /**
     * Removes the registration if any
     */
    public static void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Does nothing while prefs is not yet initialised or when listener is null.
        if (prefs != null && listener != null) {
            logger.debug("Unregistering a prefs change listener: " + listener);
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    public static SharedPreferences getAppPreferences(Context context) {
        // On the first call setDefaultValues, with readAgain false, writes the XML defaults only
        // if they were never applied, and the instance is then cached. prefs must be assigned
        // before initDefaultMbraceUri runs, since that method calls back into here and would
        // otherwise recurse.
        if (prefs == null) {
            // init prefs - assure that the defaults are set
            PreferenceManager.setDefaultValues(context, XmlIds.pref_application_config, false);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // init the right Mbrace URI now that the prefs are ready
            initDefaultMbraceUri();
        }
        return prefs;
    }

    /**
     * Attaches the listener to the prefs instance.
     */
    public static void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Same guard as unregisterPrefsListener: before the first getAppPreferences call,
        // registration is skipped silently.
        if (prefs != null && listener != null) {
            logger.debug("Registering a prefs change listener: " + listener);
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void showProtectionDialog(final Activity act) {
        logger.debug("showProtectionDialog");
        // When the bouncer reports not enabled, no dialog appears and the screen opens directly.
        final OtpBouncer protectionChecker = OtpBouncer.create();

        if (protectionChecker.isEnabled()) {
            PiwikAnalytics.trackEvent("Protection Dialog", "show protection dlg");
            LayoutInflater li = LayoutInflater.from(act);
            View promptsView = li.inflate(LayoutRes.protection, null);

            AlertDialog protectionDlg = new AlertDialog.Builder(act)
                    .setIcon(DrawableRes.lock_52x52)
                    .setTitle(StringIds.protection_title)
                    .setView(promptsView)
                    .setNegativeButton(
                            StringIds.alert_validate_nfc_id_cancel,
                            new FinishActivityClickListener(this, act))
                    .create();
            // Not cancelable, so back or a touch outside can't dismiss it; only the two buttons
            // close it.
            protectionDlg.setCancelable(false);
            // The positive button is added after create, with a listener that checks the typed
            // password against the same bouncer.
            protectionDlg.setButton(DialogInterface.BUTTON_POSITIVE, act.getResources()
                    .getString(android.R.string.ok), new ProtectionDialogClickListener(this, protectionDlg,
                    protectionChecker, act));
            protectionDlg.setOnShowListener(new DialogShowListener(this));

            protectionDlg.show();

            // These lookups and getButton run after show, since the dialog's content and buttons
            // exist only once it is shown.
            EditText userInput = (EditText) promptsView.findViewById(IdRes.protection_pw);

            TextView protDesc = (TextView) protectionDlg.findViewById(IdRes.protection_desc);
            // The description is formatted with the bouncer's counter and rendered as HTML.
            String protDescText = String.format(AppContext.getContext().getString(
                    StringIds.protection_description), protectionChecker.getCounter());
            protDesc.setText(Html.fromHtml(protDescText));
            // Pressing Done on the keyboard is routed to the positive button through
            // ImeDoneClickListener.
            userInput.setOnEditorActionListener(new ImeDoneClickListener(
                    protectionDlg.getButton(DialogInterface.BUTTON_POSITIVE)));
        } else {
            logger.info("Bouncer is not active");
        }
    }

    /**
     * Its keys are resolved once when the nested class loads.
     */
    private static class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String uiTimeoutKey = appContext.getString(StringIds.ui_timeout_key);
        private static final String loggingLevelKey = appContext.getString(StringIds
                .logging_level_key);
        private static final String mbraceUriKey = appContext.getString(StringIds.mbrace_uri_key);

        private final WeakReference<ApplicationConfigPreferences> activityRef;

        public PrefsChangeListener(WeakReference<ApplicationConfigPreferences> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            logger.debug("Prefs changed " + key);

            // getUiTimeout returns ms, e.g. a stored "300" sets a 300000 ms delay.
            if (uiTimeoutKey.equals(key)) {
                // adjust the timeout right now!
                InactivityTimer.setDelay(getUiTimeout());
            }

            if (loggingLevelKey.equals(key)) {
                String logLevelStr = prefs.getString(loggingLevelKey, null);
                // A null value, such as after the key is removed, leaves the level unchanged.
                if (logLevelStr != null) {
                    logger.debug("Adjusting log level to " + logLevelStr);
                    ch.qos.logback.classic.Logger lbRoot = (ch.qos.logback.classic.Logger)
                            LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
                    // Maps the stored number to a level on the logback root logger: "3" gives
                    // DEBUG and "6" gives ERROR, 0 and 1 both give ALL, and any other number is
                    // logged and ignored. A non-numeric string throws NumberFormatException.
                    int logLevelNum = Integer.parseInt(logLevelStr);
                    switch (logLevelNum) {
                        case 0:
                        case 1:
                            lbRoot.setLevel(Level.ALL);
                            break;
                        case 2:
                            lbRoot.setLevel(Level.TRACE);
                            break;
                        case 3:
                            lbRoot.setLevel(Level.DEBUG);
                            break;
                        case 4:
                            lbRoot.setLevel(Level.INFO);
                            break;
                        case 5:
                            lbRoot.setLevel(Level.WARN);
                            break;
                        case 6:
                            lbRoot.setLevel(Level.ERROR);
                            break;
                        default:
                            logger.error("Ignoring unknown log level: " + logLevelStr);
                    }
                }
            }

            // Only logged; the export itself runs through StoragePermissionClickListener and the
            // permission result.
            if ("dbg_dump_db".equals(key)) {
                logger.debug("Will dump the DB after display another DLG");
            }

            if (mbraceUriKey.equals(key)) {
                // Refreshes the Mbrace preference summary after its stored value changes.
                activityRef.get().updateMbraceUrlSummary();
            }
        }
    }

    /**
     * Shown from onRequestPermissionsResult once storage permission is granted; its buttons
     * delegate to ConfirmExportClickListener and CancelExportClickListener.
     */
    public static final class ExportDbDialogFragment extends DialogFragment {

        /**
         * Joins the outer class name, "$" and the simple name, giving a tag ending in
         * ApplicationConfigPreferences$ExportDbDialogFragment.
         */
        public static final String fragmentTag =
                ApplicationConfigPreferences.class.getName() + "$" + ExportDbDialogFragment.class
                        .getSimpleName();

        /**
         * Read by ConfirmExportClickListener, which performs the actual dumps.
         */
        final DebugHook exporter = new DebugDumper();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(StringIds.dump_db_warning_body)
                    .setIcon(DrawableRes.error_74x74)
                    .setTitle(StringIds.dump_db_warning_title)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                                       new ConfirmExportClickListener(this))
                    .setNegativeButton(getResources().getString(android.R.string.cancel),
                                       new CancelExportClickListener(this));

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}

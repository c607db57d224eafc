/*
 * Runs as an IntentService that loads the app's public store listing page, reads the listed
 * current version and compares it with the installed version name, then reports the outcome as an
 * int code to a ResultReceiver taken from the intent. onHandleIntent first applies a blackout
 * window kept in default shared preferences. performUpdateCheck then records the check time and
 * calls checkPlayStore, which hands the scraped string to checkVersion. checkVersion turns both
 * strings into comparable longs with parseVersion, sends the code and stores an update-available
 * flag that isUpdateAvailable reads back from any context. The nested receiver turns the codes
 * into a dialog and an option-menu refresh in an activity.
 */
package at.ac.valvorix.commons.droid.application.version;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.sntp.Clock;

import app.resources.MipmapRes;
import app.resources.StringIds;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionChecker extends IntentService {

    private static final Logger LOG = LoggerFactory.getLogger(VersionChecker.class);

    /**
     * The caller must put a ResultReceiver under this key, or onHandleIntent returns without
     * checking.
     */
    public static final String EXTRA_RESULTRECEIVER = "at.ac.valvorix.commons.droid.application.version.EXTRA_RESULTRECEIVER";

    /**
     * Boolean extra; true skips the blackout wait for this one request.
     */
    public static final String EXTRA_IGNOREBLACKOUT = "at.ac.valvorix.commons.droid.application.version.EXTRA_IGNOREBLACKOUT";

    public static final String ACTION_CHECK_UPDATE = "at.ac.valvorix.commons.droid.application.version.ACTION.CHECK_UPDATE";

    /**
     * These three codes are the only values sent to the receiver, and onReceiveResult switches on
     * them.
     */
    public static final int CHECK_NO_UPDATE = 1;
    public static final int CHECK_UPDATE_AVAIALABLE = 2;
    public static final int CHECK_TOO_EARLY = 0;

    private static final String TAG = VersionChecker.class.getName();
    /**
     * Group 1 needs at least one digit, each later group may be empty, and each ".?" takes any
     * single character or none. So "2.5" matches with groups 2, 5, "", "", "", and text after the
     * fifth group is taken by ".*".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+).?(\\d*).?(\\d*).?(\\d*).?(\\d*).*");
    /**
     * Set from each handled intent and read by checkVersion; the service handles intents one at a
     * time, so during a check it holds that intent's receiver.
     */
    private ResultReceiver resultReceiver = null;
    /**
     * Reloaded from preferences at the start of every onHandleIntent call, so a changed preference
     * takes effect on the next request.
     */
    private long blackoutPeriod;

    public VersionChecker() {
        super(VersionChecker.class.getName());
    }

    private boolean checkPlayStore() {
        // Keyed by this app's own package name.
        String playUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

        try {
            Log.d(TAG, "Trying to get version from: " + playUrl);
            // Accept-Language is "en" here, so the page labels come in English, which the "Current
            // Version" selector below depends on.
            Document doc = Jsoup.connect(playUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:21.0) Gecko/20100101 Firefox/21.0")
                    .header("Accept-Language", Locale.US.getLanguage())
                    .get();

            // Takes each div whose own text contains "Current Version", moves to the following
            // sibling element and uses its text; if the page has no such div the result is an
            // empty string.
            String version = doc
                    .select("div:containsOwn(Current Version)")
                    .next()
                    .text()
                    .trim();

            if (!TextUtils.isEmpty(version)) {
                LOG.debug("Got version: {}", version);

                checkVersion(version);
                return true;
            } else {
                Log.e(TAG, "Couldn't find version on URL: " + playUrl);
                PiwikAnalytics.trackException(new Exception("VersionCheck:No version info found at:" + playUrl));
            }
            // Also reached after the empty-version branch, so any page that loads counts as
            // success for performUpdateCheck, and no code is sent in that case.
            return true;
        } catch (final HttpStatusException e) {
            Log.e(TAG, "package not found @ play");
            PiwikAnalytics.trackException(new Exception("VersionCheck:Package not found @ play:" + getPackageName()));
        } catch (IOException e) {
            Log.e(TAG, "IOE while getting play page: " + e);
            PiwikAnalytics.trackException(new Exception("VersionCheck:IOE@play:" + e.getMessage()));
        }
        return false;
    }

    private void performUpdateCheck() {
        Log.d(TAG, "Performing update check");

        // The time is saved before the fetch, so a failed or inconclusive fetch still starts a new
        // blackout window.
        saveLastCheck(getNtpTime());

        // Only HTTP and I/O failures reach this branch, and no code is sent to the receiver then.
        if (!checkPlayStore()) {
            Log.w(TAG, "version check via market failed");
            onCheckFinished();

        }
    }



    /**
     * Blackout period, i.e. the duration, before which a request for an update<br/>
     * check won't be performed (6h by default)
     */
    private long getBlackoutPeriod() {
        // The default is 6 × 3,600,000 = 21,600,000 ms when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("VersionChecker.BlackoutPeriod", DateUtils.HOUR_IN_MILLIS * 6);
    }

    /**
     * Gets the time stamp of the last update check performed
     */
    private long getLastCheck() {
        // Returns 0 before the first check, which makes the remaining blackout in onHandleIntent
        // negative.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("VersionChecker.LastCheck", 0);
    }

    /**
     * Returns null when the package manager can't find this package; checkVersion then stops
     * without sending a code.
     */
    private String getInstalledVersion() {
        String result = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't get the version name for package: "
                    + getPackageName());
        }
        return result;

    }

    /**
     * The saved and the compared timestamps both come from this one source, which keeps the
     * blackout arithmetic consistent.
     */
    private long getNtpTime() {
        return Clock.now();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "handling intent: " + intent);

        blackoutPeriod = getBlackoutPeriod();

        // Without an intent there is no receiver to report to, so it returns silently.
        if (intent == null) {
            return;
        }
        resultReceiver = intent.getParcelableExtra(EXTRA_RESULTRECEIVER);

        if (resultReceiver == null) {
            Log.w(TAG,
                    "won't perform an update check, since no handler has been set to report to");
            return;
        }

        // Any other action is ignored without a reply.
        if (ACTION_CHECK_UPDATE.equals(intent.getAction())) {
            Log.d(TAG, "checking for an update request");

            boolean ignoreBlackout = intent.getBooleanExtra(
                    EXTRA_IGNOREBLACKOUT, false);
            Log.d(TAG, "ignore blackout period: " + ignoreBlackout);

            // Example with the 6 h default: a last check 2 h ago gives 21,600,000 − 7,200,000 =
            // 14,400,000 ms remaining, so the request is refused. A last check 7 h ago gives
            // −3,600,000, and the check runs.
            final long remainingTime = blackoutPeriod - (getNtpTime() - getLastCheck());

            // A remaining time of zero or less lets the check through.
            if (!ignoreBlackout && remainingTime > 0) {
                Log.d(TAG, "request falls into blackout period - next check possible after[ms]: " + remainingTime);
                resultReceiver.send(CHECK_TOO_EARLY, Bundle.EMPTY);
                return;
            }

            Log.d(TAG, "we have been waiting long enough to perform a check again");
            performUpdateCheck();
        }

    }

    private void onCheckFinished() {

    }

    /**
     * Save the time of the last check
     *
     * @param timestamp time of last check
     */
    private void saveLastCheck(long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("VersionChecker.LastCheck", timestamp)
                .apply();
    }

    private void saveUpdateAvailable(boolean updateAvail) {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("VersionChecker.UpdateAvailable", updateAvail)
                .apply();
    }

    /**
     * Static, so UI code can read the flag from the last completed comparison without starting the
     * service; it stays false until a comparison has run.
     */
    public static boolean isUpdateAvailable(Context context) {

        if (context == null) {
            LOG.warn("Cannot determine if we have a pending update if we don't have a " +
                    "context - returning FALSE");
            return false;
        }

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("VersionChecker.UpdateAvailable", false);
    }

    private void checkVersion(String version) {

        // Guards a call outside onHandleIntent; during a check the receiver has already been
        // checked for null there.
        if (resultReceiver == null) {
            return;
        }

        final String myVersion = getInstalledVersion();

        if (myVersion == null) {
            Log.e(TAG, "Couldn't get my own version - ignoring update check");
            return;
        }

        // perform the check
        final Matcher onlineVerMatcher = VERSION_PATTERN.matcher(version);
        // Both strings must match the whole pattern; if either fails, the check ends without a
        // code and the stored flag keeps its old value.
        final Matcher myVerMatcher = VERSION_PATTERN.matcher(myVersion);
        if (!onlineVerMatcher.matches()) {
            Log.e(TAG, "Invalid online version string: '" + version
                    + "' - ignoring update check");
            return;
        }
        if (!myVerMatcher.matches()) {
            Log.e(TAG, "Invalid my version string: '" + myVersion
                    + "' - ignoring update check");
            return;
        }

        // Example: online "1.10" gives 100,000,000 + 10,000,000 = 110,000,000, and local "1.9"
        // gives 109,000,000, so an update is reported where a plain string comparison would not
        // report one.
        try {
            final long onlineVersion = parseVersion(onlineVerMatcher);
            final long myVersionValue = parseVersion(myVerMatcher);

            LOG.debug("reportVersionChange: {} -> {}", myVersionValue, onlineVersion);

            // Equal values take the else branch, so only a strictly greater online value counts as
            // an update.
            if (onlineVersion > myVersionValue) {
                Log.i(TAG,
                        String.format(
                                "online version '%s' is greater than local one '%s' - please update",
                                version, myVersion
                        )
                );
                resultReceiver.send(CHECK_UPDATE_AVAIALABLE, Bundle.EMPTY);
                saveUpdateAvailable(true);

                PiwikAnalytics.trackEventWithValue("VersionChecker", "UpdateOnlineAvailable",
                        String.format(Locale.US, "%d -> %d", myVersionValue, onlineVersion)
                );
            } else {
                Log.i(TAG, String.format(
                        "No update available online version '%s', local '%s'",
                        version, myVersion));
                resultReceiver.send(CHECK_NO_UPDATE, Bundle.EMPTY);
                saveUpdateAvailable(false);

                PiwikAnalytics.trackEvent("VersionChecker", "NoUpdateAvailable");
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Couldn't understand version string: " + e);
        }
    }

    /**
     * Translates a case insensitive, dot-separated, numeric version string into a long, for
     * comparison with other strings
     *
     * @return a long, constructed off the version strings parts
     */
    @SuppressLint("UseValueOf")
    private long parseVersion(Matcher matcher) {
        StringBuilder builder = new StringBuilder();
        long result = 0;
        // Reads groups 1 to groupCount(), so all five groups contribute.
        for (int i = 1; i <= matcher.groupCount(); i++) {
            String number = matcher.group(i);
            try {
                // An empty optional group makes Long.parseLong throw, so that part is skipped and
                // adds 0; "2.5" and "2.5.0" therefore give the same value.
                final long currentVal = Long.parseLong(number);
                // Group i is weighted by 100^(5−i), so "1.2.3" gives 1×100,000,000 + 2×1,000,000 +
                // 3×10,000 = 102,030,000.
                double addValue = Math.pow(100.0, (5 - i));
                Double d1 = new Double(currentVal);
                Double d2 = new Double(addValue);
                result += d1 * d2;
            } catch (NumberFormatException e) {
                LOG.warn("Ignoring non number version element for version check: '{}'", number);
            }
        }
        return result;
    }

    /**
     * Receives the checker's result in an activity
     */
    @SuppressLint("ParcelCreator")
    public static class VersionCheckResultReceiver extends ResultReceiver {

        /**
         * May be null, in which case onReceiveResult ignores every result.
         */
        final Activity mActivity;

        /**
         * The handler decides which thread onReceiveResult runs on; the dialog and menu calls need
         * it to be the activity's UI thread.
         */
        public VersionCheckResultReceiver(Activity activity,
                                          Handler handler) {
            super(handler);
            mActivity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (mActivity == null) {
                return;
            }
            Log.d(TAG, "handling version check message: " + resultCode);

            switch (resultCode) {
                // "Yes" is handled by UpdateClickListener and "no" by DismissDialogListener, which
                // only closes the dialog.
                case CHECK_UPDATE_AVAIALABLE: {
                    Log.i(TAG, "Update available");

                    new AlertDialog.Builder(mActivity)
                            .setTitle(StringIds.update_avail_dlg_title)
                            .setMessage(StringIds.update_avail_dlg_text)
                            .setIcon(MipmapRes.ic_launcher)
                            .setPositiveButton(android.R.string.yes,
                                    new UpdateClickListener(this))
                            .setNegativeButton(android.R.string.no,
                                    new DismissDialogListener(this))
                            .show();

                    // re-create the option menu
                    mActivity.invalidateOptionsMenu();
                }
                break;
                case CHECK_NO_UPDATE: {
                    Log.i(TAG, "No Update available");

                    // re-create the option menu
                    mActivity.invalidateOptionsMenu();
                }
                break;

                // Only logged, so the activity is left alone; any code not listed here has no
                // effect at all.
                case CHECK_TOO_EARLY: {
                    Log.i(TAG, "Too many update checks - ignoring");
                }
                break;
            }
        }
    }

}

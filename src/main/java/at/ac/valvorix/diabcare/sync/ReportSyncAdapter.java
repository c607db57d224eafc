/*
 * Runs the report sync: when the system calls onPerformSync, it checks that the account is
 * activated and a network is up, starts a ReportSyncTask for a window of recent days, then blocks
 * until the task reports back through the nested result receiver or 90 seconds pass. The receiver
 * counts started operations, adds the returned insert, update and delete counts to the current
 * SyncResult, and releases a latch once that count falls to zero. beginSync must run before the
 * task starts, so each run gets fresh counts and a fresh latch. Static helpers request a manual
 * sync with a status observer or schedule an hourly periodic one.
 */
package at.ac.valvorix.diabcare.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.DateUtils;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.sntp.Clock;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.bradatec.sync.task.ReportSyncTask;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Sync adapter that updates the report list from the server and waits until
 * all started network operations have reported back. */
public class ReportSyncAdapter extends AbstractThreadedSyncAdapter {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(ReportSyncAdapter.class);


    private final Context context;

    /**
     * Static, so the flag is shared by all adapter instances; it stays true for the whole of
     * onPerformSync, including the wait.
     */
    private static boolean syncing = false;

    private final ConnectivityManager connectivityManager;
    private final SyncResultReceiver resultReceiver;

    public ReportSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        log.debug("== ReportSyncAdapter constructor - autoInit: " + autoInitialize);
        this.context = context;
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // new Handler() binds to the looper of the thread that constructs the adapter, so
        // onReceiveResult runs on that thread.
        resultReceiver = new SyncResultReceiver(new Handler());
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String AUTHORITY,
            ContentProviderClient provider, SyncResult syncResult) {
        log.info(
                "===******===== REPORT.onPerformSync ===******===== ");
        // Resets the receiver before the task exists, so no result from this run can land on the
        // previous run's latch or SyncResult.
        resultReceiver.beginSync(syncResult);
        syncing = true;
        log.trace("SyncRes.stats.numInserts:" + syncResult.stats.numInserts);
        log.trace("SyncRes.stats.numEntries:" + syncResult.stats.numEntries);
        log.trace("SyncRes.stats.numUpdates:" + syncResult.stats.numUpdates);
        log.trace("SyncRes.stats.numDeletes:" + syncResult.stats.numDeletes);
        log.trace("SyncRes.syncAlreadyInProgress:" + syncResult.syncAlreadyInProgress);
        log.trace("Authority:" + AUTHORITY);
        log.trace("Account:" + account.name);

        // Only an activated account syncs; otherwise the method falls through to the logging and
        // analytics with the stats untouched.
        if (AccountUtils.AccountStatus.ACTIVATED.equals(AccountUtils.resolveStatus(context, account))) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a network that is still coming up; with no
            // active network the info is null and the sync is skipped.
            if (ni != null && ni.isConnectedOrConnecting()) {

                updateReportList(account);
                // Blocks this sync thread until every started operation has sent done or error, or
                // 90 seconds pass; the counts logged below depend on this wait.
                resultReceiver.awaitSyncCompletion();

            } else {
                log.debug("Not connected to network");
            }
        } else {
            log.warn("Cannot sync reports w/o an active account");
        }
        log.trace("SyncRes.stats.numInserts:" + syncResult.stats.numInserts);
        log.trace("SyncRes.stats.numEntries:" + syncResult.stats.numEntries);
        log.trace("SyncRes.stats.numUpdates:" + syncResult.stats.numUpdates);
        log.trace("SyncRes.stats.numDeletes:" + syncResult.stats.numDeletes);
        log.trace("SyncRes.stats.debug:" + syncResult.toDebugString());
        syncing = false;

        // log some information about the sync operation
        if (BuildInfo.debuggable) {
            log.info(String.format(Locale.UK, "===******===== /REPORT.onPerformSync (INS: %d, UPD: %d, DEL: %d, synResults: %s) ===******===== ",
                    syncResult.stats.numInserts, syncResult.stats.numUpdates,
                    syncResult.stats.numDeletes, syncResult.toDebugString()));
        } else {
            log.info(String.format(Locale.UK, "===******===== /REPORT.onPerformSync (INS: %d, UPD: %d, DEL: %d) ===******===== ",
                    syncResult.stats.numInserts, syncResult.stats.numUpdates,
                    syncResult.stats.numDeletes));
        }
        // numIoExceptions added by the receiver on error or interruption makes hasError true, so
        // such runs report ReportSyncFail; a timeout alone adds no error.
        PiwikAnalytics.trackEventWithValue("ASAP", (syncResult.hasError()) ? "ReportSyncFail" : "ReportSyncOk", syncResult.toDebugString());
    }

    private void updateReportList(Account account) {
        log.info("Updating report list for account {}", account);

        int sync_days   = ApplicationConfigPreferences.getSyncDays();
        // The product is long because DAY_IN_MILLIS is long, so it does not overflow; e.g. now
        // 1,700,000,000,000 ms and 30 days gives (1,700,000,000,000 - 2,592,000,000) / 1000 =
        // 1,697,408,000 seconds.
        long startDate  = (Clock.now() - sync_days * DateUtils.DAY_IN_MILLIS) / 1000;
        // The task reports its progress only through the shared receiver; the adapter keeps no
        // reference to the task after execute.
        ReportSyncTask task = new ReportSyncTask(resultReceiver);
        task.setStartDate(startDate);
        task.execute(ReportSyncTask.REPORT_URI);
    }

    /* Counts the running sync operations and releases the latch once all of
     * them have reported back. */
    @SuppressLint("ParcelCreator")
    private static final class SyncResultReceiver extends ResultReceiver {

        /**
         * Keys read from the Bundle of a done result; a missing key counts as 0.
         */
        public static final String EXTRA_NUM_INS =
                "at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_INS";
        public static final String EXTRA_NUM_UPD =
                "at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_UPD";
        public static final String EXTRA_NUM_DEL =
                "at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_DEL";

        /**
         * Operations started but not yet done or failed in the current run; beginSync resets it to
         * 0.
         */
        private int runningCount = 0;
        private SyncResult syncResult = null;

        /**
         * Count of one, so the first countDown releases awaitSyncCompletion; beginSync replaces it
         * because a CountDownLatch cannot be reset.
         */
        private CountDownLatch latch = new CountDownLatch(1);


        protected SyncResultReceiver(Handler handler) {
            super(handler);
        }

        protected void awaitSyncCompletion() {
            try {
                // On timeout only an error is logged; syncResult is not marked, and results
                // arriving later still change its counts.
                if(!latch.await(90, TimeUnit.SECONDS)) {
                    log.error("Global TimeOut in report sync adapter - latch was not release properly!");
                }
            } catch (InterruptedException e) {
                log.error("Broken latch while syncing reports: " + e);
                if (null != this.syncResult) {
                    this.syncResult.stats.numIoExceptions++;
                }
                // Restores the interrupt status that catching InterruptedException cleared, so
                // callers up the stack can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            log.debug(".onReceiveResult: " + resultCode);

            // Trace: codes 1, 1, 3, 2 move runningCount to 1, 2, 1, 0 and release the latch on the
            // last one; a 3 or 2 before any 1 drops it to -1 and releases at once.
            switch (resultCode) {
                case 1: // started
                    log.debug("Network service started for sync operation - running count before this one: " + runningCount);
                    runningCount++;
                    break;
                case 3: // done
                    log.debug("Sync with server successfully finished. Cnt running (including this): " + runningCount);

                    // Skips the counts when a done result carries no data or arrives before
                    // beginSync has set a SyncResult, but still closes the operation.
                    if (null != resultData && null != syncResult) {
                        syncResult.stats.numInserts
                                += resultData.getInt(EXTRA_NUM_INS, 0);
                        syncResult.stats.numUpdates
                                += resultData.getInt(EXTRA_NUM_UPD, 0);
                        syncResult.stats.numDeletes
                                += resultData.getInt(EXTRA_NUM_DEL, 0);
                    }

                    runningCount--;
                    if (runningCount <= 0 ) {
                        latch.countDown();
                    }
                    break;
                // An error closes an operation just like done, but adds no counts and records one
                // I/O exception.
                case 2: // error
                    if (null != this.syncResult) {
                        this.syncResult.stats.numIoExceptions++;
                    }
                    log.error("Couldn't sync with server -> got an error from the sync service. CntRunning (including this): " + runningCount);

                    runningCount--;
                    if (runningCount <= 0) {
                        latch.countDown();
                    }
                    break;
                // Unknown codes change no count, so they never release the latch.
                default:
                    log.warn("Ignoring unknown result code in report sync adapter: {}", resultCode);
                    break;
            }
        }

        /**
         * Called at the start of each onPerformSync.
         */
        protected void beginSync(SyncResult syncResult) {
            this.syncResult = syncResult;
            runningCount = 0;
            latch = new CountDownLatch(1);
        }

    }

    /**
     * Returns null when the account is not activated; in that case the callback, if non-null, gets
     * onSyncInactive at once.
     */
    public static AutoUnregisterObserver requestManualSync(AutoUnregisterObserver.SyncObserverCallback callback) {
        log.debug("Requesting sync");
        AutoUnregisterObserver result = null;

        final Context context = AppContext.getContext();
        if (AccountUtils.AccountStatus.ACTIVATED.equals((AccountUtils.getAccountStatus(context)))) {
            Account act = AccountUtils.getAccount(context);
            // The observer is registered before the request, so status changes caused by this
            // request can reach the callback.
            result = AutoUnregisterObserver.register(act, "at.ac.valvorix.herzmobil2.reportprovider");
            result.setCallback(callback);
            log.debug("AutoUnregisterSyncStatusObserver.registered: {}", result);

            Bundle b = new Bundle();
            // SYNC_EXTRAS_MANUAL marks a user-requested sync, for which the platform ignores sync
            // settings and backoff.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(act, "at.ac.valvorix.herzmobil2.reportprovider", b);
            log.debug("Manual sync for reports requested");
        } else {
            log.warn("Ignoring manual sync request, since we don't have an activated bradatec account");
            if (null != callback) {
                callback.onSyncInactive();
            }
        }

        return result;
    }

    public static void schedulePeriodicSync(Account act) {
        log.debug("schedule periodic sync for reports");
        if (null != act) {
            // Period of 3600 seconds, one run per hour, with no extras; a null account logs an
            // error and schedules nothing.
            ContentResolver.addPeriodicSync(
                    act,
                    "at.ac.valvorix.herzmobil2.reportprovider",
                    Bundle.EMPTY,
                    3600);
        } else {
            log.error("Cannot schedule a periodic report sync w/o an account");
        }
    }

}

/*
 * Runs the observation sync for one account and can also start such a sync on request.
 * onPerformSync continues only for an activated account with a network, then downloads first and
 * uploads second. It folds both results into the framework's SyncResult through
 * SyncResultAggregator and notifies measurement observers when anything changed. Each transfer is
 * an AsyncTask on which the sync thread waits up to 120 seconds; timeouts and failures are counted
 * as IO exceptions instead of thrown. requestSync, the static entry point, asks the framework for
 * a manual sync, attaches an AutoUnregisterObserver, and sets the volatile inBlackout flag, which
 * suppresses later unforced requests while it stays set.
 */
package at.ac.valvorix.diabcare.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.sntp.Clock;

import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.sync.model.SyncContract;
import app.bradatec.sync.task.MeasurementUploadTask;
import app.bradatec.sync.task.ObservationSyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter for syncing observations between
 * the local datastore on the Android device and
 * the server.
 *
 */

public class ObservationSyncAdapter extends AbstractThreadedSyncAdapter {

    static final Logger logger = LoggerFactory.getLogger(ObservationSyncAdapter.class);
    
    private final Context context;

    private ConnectivityManager connectivityManager;

    /**
     * Whether we're in a blackout period after
     * a sync request
     * 
     */
    static volatile boolean inBlackout = false;
    
    /**
     * Set to true while sync is executing
     * 
     */
    public static volatile boolean syncing = false;

    public ObservationSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        logger.debug("==ObservationSyncAdapter constructor");
        this.context = context;
        // The ConnectivityManager is fetched once here and reused for the connection check on
        // every sync.
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        logger.info("===******===== OBSERVATION.onPerformSync ===******===== ");

        // Cleared when this method exits, also on an exception.
        syncing = true;
        try {
        logger.debug("SyncRes.stats.numInserts:" + syncResult.stats.numInserts);
        logger.debug("SyncRes.stats.numEntries:" + syncResult.stats.numEntries);
        logger.debug("SyncRes.stats.numUpdates:" + syncResult.stats.numUpdates);
        logger.debug("SyncRes.stats.numDeletes:" + syncResult.stats.numDeletes);
        logger.debug("SyncRes.syncAlreadyInProgress:" + syncResult.syncAlreadyInProgress);
        logger.debug("Authority:" + authority);
        logger.debug("Account:" + account.name);

        // Any other account status skips both transfers, but the logging, change check and
        // analytics below still run.
        if (AccountUtils.AccountStatus.ACTIVATED.equals(AccountUtils.resolveStatus(context, account))) {

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                SyncResultAggregator syncResultAggregator = new SyncResultAggregator();
                syncResultAggregator.aggregate(downSync(account));
                // The upload is skipped when the interrupt flag is set, for example after downSync
                // has restored it following an InterruptedException.
                if (!Thread.currentThread().isInterrupted()) {
                    syncResultAggregator.aggregate(upSync(provider, account));
                }
                // Only the combined result is merged. For example, a download with 3 inserts and
                // an upload with 2 updates add 3 inserts and 2 updates to syncResult.
                syncResultAggregator.mergeInto(syncResult);
            } else {
                logger.warn("Won't sync - not connected to a network");
            }
        } else {
            logger.warn("Cannot sync observations w/o an active account");
        }
        logger.debug("SyncRes.stats.numInserts:" + syncResult.stats.numInserts);
        logger.debug("SyncRes.stats.numEntries:" + syncResult.stats.numEntries);
        logger.debug("SyncRes.stats.numUpdates:" + syncResult.stats.numUpdates);
        logger.debug("SyncRes.stats.numDeletes:" + syncResult.stats.numDeletes);
        logger.debug("SyncRes.stats.debug:" + syncResult.toDebugString());

        if (BuildInfo.debuggable) {
            logger.info(String.format("===******===== /OBSERVATION.onPerformSync (Updates: %s, synResults: %s) ===******===== ", syncResult.stats.numUpdates, syncResult.toDebugString()));
        } else {
            logger.info(String.format("===******===== /OBSERVATION.onPerformSync (Updates: %s) ===******===== ", syncResult.stats.numUpdates));
        }

        // Entries and skipped entries do not count here; for example, 0 updates, 0 inserts and 0
        // deletes send no notification.
        if (syncResult.stats.numUpdates + syncResult.stats.numInserts + syncResult.stats.numDeletes > 0) {
            logger.info("Something has changed in the measurements");
            // Passing false for syncToNetwork keeps this notification from requesting another
            // network sync.
            getContext().getContentResolver().notifyChange(MeasurementEntry.CONTENT_URI, null, false); // notify all observers
        }

        // hasError is true when, among other things, any IO exception was counted, so a single
        // download timeout already reports ObservationSyncFail.
        PiwikAnalytics.trackEventWithValue("ASAP", syncResult.hasError() ? "ObservationSyncFail" : "ObservationSyncOk", syncResult.toDebugString() );

        } finally {
            // Resetting the flag in finally clears it even when the sync ends with an exception.
            syncing = false;
        }
    }

    /**
     * Downloads observations from server to client
     */
    private SyncResult downSync(Account account) {
        logger.info("Performing down sync for {}", account);
        // If the task fails, this empty result is returned, with one IO exception as its only
        // non-zero count.
        SyncResult result = new SyncResult();

        int syncDays = ApplicationConfigPreferences.getSyncDays();
        long now = Clock.now();
        // Period start in seconds, taking Clock.now() as milliseconds. For 30 days, 30*24*60*60 is
        // 2,592,000, and the long 1000L factor makes 2,592,000,000 ms without int overflow; the
        // difference is then divided by 1000.
        long sync_period_start = ((now - syncDays * 24*60*60*1000L) / 1000);

        ObservationSyncTask task = new ObservationSyncTask(null);
        task.setPeriodStart(sync_period_start);
        // execute starts the task in the background and returns it; get below blocks this sync
        // thread until the result arrives.
        AsyncTask<Uri,Void,SyncResult> jobResult = task.execute(ObservationSyncTask.OBSERVATIONS_URI);



        try {
            logger.info("Waiting for server responses for msmst down sync");
            result = jobResult.get(120, TimeUnit.SECONDS);
            logger.debug("Downloading of measurements finished {}", result.toDebugString());

        } catch (TimeoutException e) {
            logger.error("Timeout while downloading measurements ", e);
            result.stats.numIoExceptions++;

        } catch (ExecutionException | InterruptedException | CancellationException e) {
            logger.error("Error downloading measurements ", e);
            result.stats.numIoExceptions++;
            // Restoring the interrupt flag lets onPerformSync see the interrupt and skip the
            // upload.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return result;
    }

    /**
     * Uploads observations from client to server
     */
    private SyncResult upSync(ContentProviderClient provider, Account account) {

        logger.info("Performing up sync for {}", account);

        // Collects up to two upload results, one for previously failed rows and one for new rows.
        SyncResultAggregator aggregator = new SyncResultAggregator();

        String[] projection = {"DISTINCT _id"};
        Cursor cursor = null;

        // Failed rows are retried only when a retry count above zero is configured, and they are
        // sent before new rows.
        if (ApplicationConfigPreferences.getSyncRetryCount() > 0) {
            try {
                // The selection argument is the enum constant's name, so sync_status holds the
                // name string.
                cursor = provider.query(ObservationContract.MeasurementEntry.CONTENT_URI, projection, "sync_status == ?", new String[]{SyncContract.SyncStatus.FAIL.name()}, null);
                aggregator.aggregate(uploadPending(cursor, account, "previously failed"));
            } catch (RemoteException re) {
                logger.error("Error while uploading failed msmts: " + re);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        try {
            // The same cursor variable is reused; the finally block above has already closed the
            // first cursor.
            cursor = provider.query(MeasurementEntry.CONTENT_URI, projection, "sync_status == ?", new String[]{SyncContract.SyncStatus.NEW.name()}, null);
            aggregator.aggregate(uploadPending(cursor, account, "new"));
        } catch (RemoteException re) {
            logger.error("Error while uploading new msmts: " + re);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aggregator.getResult();
    }

    private SyncResult uploadPending(Cursor cursor, Account account, String desc) {

        logger.debug("Uploading {} ({}) msmts.", cursor.getCount(), desc);

        SyncResult result = new SyncResult();

        // With zero rows, no task starts and an empty SyncResult is returned.
        if (cursor.getCount() > 0) {

            int columnIdIndex = cursor.getColumnIndex("_id");
            // The array is sized by the row count and filled from the first row on. For ids 5, 9
            // and 12, it holds CONTENT_URI/5, CONTENT_URI/9 and CONTENT_URI/12.
            Uri[] xtrasUris = new Uri[cursor.getCount()];
            int idx = 0;

            while (cursor.moveToNext()) {
                long id = cursor.getLong(columnIdIndex);
                Uri uri = MeasurementEntry.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
                xtrasUris[idx++] = uri;
            }

            // All pending rows go to a single upload task as one array of item URIs.
            MeasurementUploadTask task = new MeasurementUploadTask(null);
            AsyncTask<Uri, Void, SyncResult> jobResult = task.execute(xtrasUris);

            try {
                logger.info("Uploading measurements to the server ");
                // Same 120-second wait and failure counting as in downSync.
                result = jobResult.get(120, TimeUnit.SECONDS);
                logger.debug("Uploading of measurements finished {}", result.toDebugString());
            } catch (TimeoutException e) {
                logger.error("Timeout while uploading measurements ", e);
                result.stats.numIoExceptions++;

            } catch (ExecutionException | InterruptedException | CancellationException e) {
                logger.error("Error uploading measurements ", e);
                result.stats.numIoExceptions++;
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return result;
    }



    /**
     * Request a sync for measurements
     * 
     * Registers a SyncStatusObserver for active syncs (ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE).
     * Will wait for the observed account to go inactive, and not call the callback right
     *  after the sync request is added to the queue.
     */
    public static AutoUnregisterObserver requestSync(
            boolean waitForIt, final AutoUnregisterObserver.SyncObserverCallback callback) {
        logger.debug("Requesting sync - forceSync: " + waitForIt);
        AutoUnregisterObserver observer = null;
        // A forced request (waitForIt) passes even during the blackout; an unforced one is refused
        // while inBlackout is set.
        if (waitForIt || !inBlackout) {    //skip during the blackout period unless the sync is forced
            Account account = AccountUtils.getAccount(AppContext.getContext());
            if (account != null) {
                logger.debug("requesting sync for observation provider");
                // The observer is registered before the sync is requested, so the start of that
                // sync is not missed; the authority string must match the one passed to
                // requestSync.
                observer = AutoUnregisterObserver.register(account, "at.ac.valvorix.herzmobil2.observationprovider");
                observer.setCallback(callback);
                logger.debug("AutoUnregisterSyncStatusObserver.registered: {}", observer);
                Bundle extras = new Bundle();
                // A manual sync request makes the framework ignore the sync settings and backoff
                // for this request.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(account, "at.ac.valvorix.herzmobil2.observationprovider", extras);
                // The blackout starts after every request that gets this far, whether forced or
                // not.
                inBlackout = true;
                new Thread(new BlackoutResetTask()).start();
            } else {
                logger.error("Got no account to trigger sync for");
                // Without an account, the callback hears onSyncInactive right away and null is
                // returned.
                if (callback != null) {
                    callback.onSyncInactive();
                }
            }
        } else {
            logger.warn("Sync request is in blackout period");
            if (callback != null) {
                callback.onSyncInactive();
            }
        }
        // Returns null whenever no sync was requested, so callers must check before using the
        // observer.
        return observer;
    }

}

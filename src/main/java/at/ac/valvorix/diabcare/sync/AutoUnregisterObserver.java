/*
 * Watches whether a sync for one account and authority is running, and removes its ContentResolver
 * status listener the first time that sync is seen inactive. register creates the instance and
 * arms a 30-second timeout on a main-looper Handler. It then adds the listener while holding the
 * instance lock, so a callback that arrives at once cannot clear the listener field before it is
 * set. Each status change or timeout cancels the pending timeout and checks isSyncActive again.
 * The listener field is the shared state, checked and cleared under the instance lock, so
 * onStatusChanged reaches onSyncInactive at most once per observer.
 */
package at.ac.valvorix.diabcare.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes the sync status of an account and unregisters itself
 * as soon as the sync is no longer active.
 *
 */

public class AutoUnregisterObserver implements SyncStatusObserver {
    private static final Logger logger = LoggerFactory.getLogger(AutoUnregisterObserver.class);
    
    private final Account account;
    private final String authority;
    private final Handler handler;
    
    /**
     * Handle returned by addStatusChangeListener; it is null before registration and after
     * removal, and that null is what marks the observer as finished.
     */
    private Object statusChangeListener;
    /**
     * May be null, and every notification checks for that; it is set after register returns, so it
     * can be swapped at any time.
     */
    private SyncObserverCallback callback;
    
    private AutoUnregisterObserver(Account account, String authority) {
        this.account = account;
        this.authority = authority;
        // The Handler runs TimeoutCallback on the main thread, so a timeout does the same status
        // check as a real callback, but on the main looper.
        this.handler = new Handler(Looper.getMainLooper(), new TimeoutCallback(this));
    }
    
    /**
     * Cancels the timeout and removes the listener without notifying the callback; a repeat call
     * only cancels messages, because the field is already null.
     */
    public synchronized void unregister() {
        logger.debug("Manually unregistering the observer");
        // Message code 1 is the timeout message, shared with startTimeout and TimeoutCallback.
        handler.removeMessages(/*TIMEOUT*/1);
        if (statusChangeListener != null) {
            ContentResolver.removeStatusChangeListener(statusChangeListener);
            statusChangeListener = null;
            logger.debug("AutoUnregisterSyncStatusObserver: StatusChangeListener unregistered (manually)");
        }
    }
    
    @Override
    public void onStatusChanged(int which) {
        // The which argument is only logged; the decision rests on the current state of the
        // account's sync alone.
        boolean activeStatus = ContentResolver.isSyncActive(account, authority);

        logger.info("AutoUnregisterSyncStatusObserver.onStatusChanged: {} ({}) -> syncActive: {}", which, statusChangeListener, activeStatus);
        
        // The timeout is not re-armed after this, so once the sync has been seen active, only
        // further status callbacks can lead to the inactive path.
        handler.removeMessages(/*TIMEOUT*/1);
        
        // An active sync can be reported many times, and onSyncActive runs on each report.
        if (activeStatus) {
            if (callback != null) {
                callback.onSyncActive();
            }
        } else {
            boolean removed = false;
            // The listener callback and the main-thread timeout can both reach this point; the
            // check-and-clear under the lock lets only one of them remove the listener.
            synchronized (this) {
                if (statusChangeListener != null) {
                    ContentResolver.removeStatusChangeListener(statusChangeListener);
                    statusChangeListener = null;
                    removed = true;
                }
            }
            // A second inactive report, or one after unregister, ends here without calling
            // onSyncInactive again.
            if (!removed) {
                return;
            }
            logger.debug("AutoUnregisterSyncStatusObserver: StatusChangeListener unregistered");
            
            if (callback != null) {
                callback.onSyncInactive();
            }
        }
    }

    /**
     * Registers a SyncStatusObserver for active syncs (ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE).
     * Will wait for the observed account to go inactive, and not call the callback right
     *  after the sync request is added to the queue.
     * 
     * If no status callback arrives in time, the sync status is checked on timeout.
     */
    public static AutoUnregisterObserver register(Account account, String authority) {
        AutoUnregisterObserver observer = new AutoUnregisterObserver(account, authority);
        // The timeout is armed before the listener is added, so a listener that never fires still
        // leads to a status check after 30000 ms.
        observer.startTimeout(30000);
        synchronized (observer) {
            observer.setStatusListener(ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer));
        }
        return observer;
    }
    
    
    private void startTimeout(long timeoutMillis) {
        // A value of zero or less arms nothing, and the observer then depends on status callbacks
        // alone.
        if (timeoutMillis > 0) {
            logger.debug("Setting timeout to get some sync status callback: {} ms", timeoutMillis);
            handler.sendEmptyMessageDelayed(/*TIMEOUT*/1, timeoutMillis);
        } else {
            logger.warn("setTimeout: Ignoring negative timeout");
        }
    }
    
    private void setStatusListener(Object statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }
    
    public AutoUnregisterObserver setCallback(SyncObserverCallback callback) {
        this.callback = callback;
        return this; //allow chaining
    }

    /**
     *  onSyncActive is called while the sync is active, onSyncInactive once it is not,
     *  see {@link AutoUnregisterObserver} for special semantics
     */
    public static interface SyncObserverCallback {
        /**
         * onSyncActive can run several times while the sync runs; onStatusChanged calls
         * onSyncInactive only once, when it removes the listener.
         */
        void onSyncActive();
        void onSyncInactive();
    }
    
    private static class TimeoutCallback implements Handler.Callback {
        private final AutoUnregisterObserver owner;
        
        public TimeoutCallback(AutoUnregisterObserver owner) {
            this.owner = owner;
        }
        
        @Override
        public boolean handleMessage(Message msg) {
            // The timeout message runs the full status check, passing SYNC_OBSERVER_TYPE_ACTIVE as
            // the which value.
            switch (msg.what) {
            case /*TIMEOUT*/1:
                logger.warn("Timeout while waiting to get a sync status callback");
                owner.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
                break;
            default:
                logger.error("Ignoring unexpected message in TimeoutCallback: {}", msg);
            }
            // Returning true for every message marks it as handled, so the Handler does no further
            // dispatch.
            return true;
        }
    }

}

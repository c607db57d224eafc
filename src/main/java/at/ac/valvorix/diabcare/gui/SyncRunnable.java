/*
 * Requests a manual report sync, with no observer callback attached to follow its progress.
 */
package at.ac.valvorix.diabcare.gui;

import at.ac.valvorix.diabcare.sync.AutoUnregisterObserver;
import at.ac.valvorix.diabcare.sync.ReportSyncAdapter;

class SyncRunnable implements Runnable {
    final MainActivity activity;

    SyncRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The null cast selects the callback-taking overload, so no one is told when the sync
        // starts or ends.
        ReportSyncAdapter.requestManualSync((AutoUnregisterObserver.SyncObserverCallback)null);
    }
}

/*
 * Observes the report sync's active and inactive state and mirrors it on the report screen. It
 * disables the sync menu item while a sync runs and shows the swipe indicator. Both callbacks post
 * their change to the UI thread through the show and hide runnables, which call back into
 * setRefreshing.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.MenuItem;

import at.ac.valvorix.diabcare.sync.AutoUnregisterObserver;

class ReportCardSyncListener implements AutoUnregisterObserver.SyncObserverCallback {
    final ReportCardActivity activity;
    final MenuItem menuItem;

    ReportCardSyncListener(ReportCardActivity activity, MenuItem menuItem) {
        this.activity = activity;
        this.menuItem = menuItem;
    }

    @Override
    public void onSyncActive() {
        // active sync
        ReportCardActivity.logger.debug("Sync is currently active");
        // Callbacks may arrive off the UI thread, so the view update is posted to the UI thread
        // instead of being done here.
        this.activity.runOnUiThread(new ShowRefreshingRunnable(this));
    }

    @Override
    public void onSyncInactive() {
        // sync is finished
        ReportCardActivity.logger.debug("Sync is currently inactive");
        this.activity.runOnUiThread(new HideRefreshingRunnable(this));
    }

    /**
     * The menu item is touched only while the activity is neither finishing nor destroyed. The
     * swipe indicator is updated in every case.
     */
    final void setRefreshing(boolean refreshing) {
        ReportCardActivity.logger.debug("SetRefreshing {}", refreshing);
        // disable menu item
        if(!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            // Update menu item appearance
            this.menuItem.setEnabled(!refreshing);
        }

        // update swipe refreshing indicator appearance
        this.activity.swipeRefresh.setRefreshing(refreshing);
    }
}

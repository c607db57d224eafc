/*
 * Switches the report list's refresh indicator off through the sync listener, meant to be posted
 * to the UI thread.
 */
package at.ac.valvorix.diabcare.gui;

class HideRefreshingRunnable implements Runnable {
    final ReportCardSyncListener holder;

    HideRefreshingRunnable(ReportCardSyncListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.setRefreshing(false);
    }
}

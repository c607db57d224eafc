/*
 * Switches the report list's refresh indicator on through the sync listener, meant to be posted to
 * the UI thread.
 */
package at.ac.valvorix.diabcare.gui;

class ShowRefreshingRunnable implements Runnable {
    final ReportCardSyncListener holder;

    ShowRefreshingRunnable(ReportCardSyncListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.setRefreshing(true);
    }
}

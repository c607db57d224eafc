/*
 * Lets the swipe-to-refresh gesture on the report list run the same code as the sync menu item, by
 * calling the activity's option handler with that item.
 */
package at.ac.valvorix.diabcare.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class ReportCardRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ReportCardActivity activity;

    ReportCardRefreshListener(ReportCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        ReportCardActivity.logger.debug("onRefresh - calling menu item");
        // Before the menu item has been stored, the swipe does nothing.
        if (this.activity.syncMenuItem != null) {
            this.activity.onOptionsItemSelected(this.activity.syncMenuItem);
        }
    }
}

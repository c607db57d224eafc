package at.ac.valvorix.diabcare.gui;

import android.view.View;
import android.webkit.WebView;

class ReportVisualStateCallback extends WebView.VisualStateCallback {
    final ReportDialogActivity activity;

    ReportVisualStateCallback(ReportDialogActivity activity) {
        this.activity = activity;
    }

    /**
     * Called once the WebView has drawn the content up to this request, so the report is never
     * revealed blank.
     */
    @Override
    public void onComplete(long requestId) {
        ReportDialogActivity.log.debug("VisualStateCallback.onComplete: {}", requestId);
        // make the report visible and hide the progress indicator
        this.activity.scrollView.setVisibility(View.VISIBLE);
        // The progress bar is removed entirely rather than hidden, freeing its space.
        this.activity.progressBar.setVisibility(View.GONE);
        // Update button after we paint the report data
        this.activity.updateButton();
    }
}

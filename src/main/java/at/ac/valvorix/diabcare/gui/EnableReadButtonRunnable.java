/*
 * Enables the report's read button on the thread that runs it, and logs only when the button
 * actually changes from disabled to enabled.
 */
package at.ac.valvorix.diabcare.gui;

class EnableReadButtonRunnable implements Runnable {
    final ReportDialogActivity.WebViewLayoutListener holder;

    EnableReadButtonRunnable(ReportDialogActivity.WebViewLayoutListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The guard means repeated posts log once and leave an already enabled button alone.
        if (!this.holder.button.isEnabled()) {
            ReportDialogActivity.log.debug("Report read button enabled");
            this.holder.button.setEnabled(true);
        }
    }
}

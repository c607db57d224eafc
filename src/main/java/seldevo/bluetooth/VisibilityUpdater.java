/*
 * Runnable posted to the UI thread that shows or hides the task's progress bar, keeping its layout
 * space by using INVISIBLE rather than GONE.
 */
package seldevo.bluetooth;

import android.view.View;

class VisibilityUpdater implements Runnable {

    final SeldevoReaderTask task;
    final boolean visible;

    VisibilityUpdater(SeldevoReaderTask task, boolean visible) {
        this.task = task;
        this.visible = visible;
    }

    @Override
    public void run() {
        task.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}

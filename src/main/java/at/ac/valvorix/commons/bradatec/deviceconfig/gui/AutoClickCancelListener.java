/*
 * Cancels the activity's pending auto commit of the OK button as soon as the service spinner is
 * touched, if an auto commit was started.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.view.MotionEvent;
import android.view.View;

class AutoClickCancelListener implements View.OnTouchListener {
    final ServiceSelectorActivity activity;

    AutoClickCancelListener(ServiceSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ServiceSelectorActivity.LOG.debug("Canceling auto click due to user interaction");
        // any touch on the spinner stops the pending auto click
        if (activity.autoClickHandle != null) {
            activity.guiUtil.cancelAutoCommit(activity.autoClickHandle);
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens and scrolls as
        // usual.
        return false;
    }
}

/*
 * Cancels the activity's auto-commit on every touch of the view it is attached to. It returns
 * false, so the touch is not consumed and the view's normal handling still runs.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {

    final NFCAwareActivity activity;


    TouchListener(NFCAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        NFCAwareActivity.LOG.debug("Touch detected: " + v);
        activity.cancelAutoCommit();
        return false;
    }
}

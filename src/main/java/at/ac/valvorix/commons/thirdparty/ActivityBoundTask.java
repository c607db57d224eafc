/*
 * Abstract base for DeviceManager implementations that belong to an activity. It holds the
 * activity through a WeakReference so the task does not keep it alive, and it can post the "no
 * OAuth" toast to that activity's UI thread.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class ActivityBoundTask implements DeviceManager {

    protected final WeakReference<Activity> activityRef;


    protected ActivityBoundTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }


    /**
     * Shows the "no OAuth" toast on the activity's UI thread.
     */
    protected void postToUiThread() {

        final Activity activity = this.activityRef.get();
        activity.runOnUiThread(new NoOAuthToastRunnable(this, activity));
    }
}

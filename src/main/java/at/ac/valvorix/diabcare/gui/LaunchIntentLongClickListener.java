package at.ac.valvorix.diabcare.gui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * This listener takes care of starting the activity directly when
 * user long clicks on the notification button on the main UI
 */
class LaunchIntentLongClickListener implements View.OnLongClickListener {
    final ProfileLoadReceiver receiver;
    final Intent intent;
    LaunchIntentLongClickListener(ProfileLoadReceiver receiver, Intent launchIntent) {
        this.receiver = receiver;
        this.intent = launchIntent;
    }

    /**
     * Starts the same intent the short-click listener receives, using the activity held in the
     * receiver's UI state.
     */
    @Override
    public boolean onLongClick(View v) {
        MainActivity.LOG.debug("Starting notification intent (long click).... ");
        ((Context) receiver.uiState.activityRef.get()).startActivity(intent);
        // Returning true consumes the long press, so the regular click listener does not also
        // fire.
        return true;
    }
}

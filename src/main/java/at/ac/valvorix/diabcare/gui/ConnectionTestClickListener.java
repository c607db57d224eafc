/*
 * Starts the given connection-test intent for a result when its view is clicked, so the outcome
 * comes back to the main activity.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;
import android.view.View;

class ConnectionTestClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Intent intent;

    ConnectionTestClickListener(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(View view) {
        // Request an explicit return value from the connection test
        MainActivity.logger.debug("Requesting internet connection test with result");
        // Request code 1 is what the activity's result handling sees, so it must stay in step with
        // that handler.
        this.activity.startActivityForResult(this.intent, 1);
    }
}

/*
 * Receives status codes from the account background service on the given handler's thread and
 * refreshes the main screen's account state when the code is 1. Every other code is logged and
 * then ignored.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class AccountServiceResultReceiver extends ResultReceiver {
    final MainActivity activity;

    AccountServiceResultReceiver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        MainActivity.logger.debug("AccountIntentService result received: " + resultCode);

        // Only result code 1 triggers a UI refresh, and updateAccountState runs on the handler's
        // thread. Any new service code needs its own case here, or it falls into the no-op
        // default.
        switch(resultCode) {
            case 1:
                // Update account state in UI
                this.activity.updateAccountState();
                break;
            default:
                break;
        }
    }
}

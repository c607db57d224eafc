package at.ac.valvorix.commons.droid.application.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the outcome of an AccountIntentService wipe: 1 when done, -1 when an account could
 * not be removed.
 */
class WipeResultReceiver extends ResultReceiver {

    WipeResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == 1) {
            AccountUtils.log.debug("Account wipe done");
        } else {
            AccountUtils.log.error("Account wipe failed: " + resultCode);
        }
    }
}

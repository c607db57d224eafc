/*
 * Turns status codes about a pending activation into updates of the pending-activation dialog.
 * Code 2 reports the failure, with any status code from the result bundle, and closes the dialog.
 * Code 3 closes it and shows the done dialog. Code 1 only logs, and any other code is ignored.
 */
package at.ac.valvorix.commons.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class ActivationStatusReceiver extends ResultReceiver {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;

    ActivationStatusReceiver(GenericBradatecAccount.PendingActivationDialogFragment fragment,
        Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // 1: retry in progress, 2: error, 3: done
        switch (resultCode) {
            case 1:
                GenericBradatecAccount.logger.debug("Activation retry is in progress");
                break;
            case 2:
                GenericBradatecAccount.logger.error("Activation not done -> received an error");
                // Stays null when no bundle came with the result; when a bundle is present but
                // lacks the key, getInt yields 0 instead.
                Integer statusCode = null;
                if (resultData != null) {
                    statusCode = resultData.getInt("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_SC");
                }
                GenericBradatecAccount.PendingActivationDialogFragment.notifyActivationFailed(fragment, statusCode);
                fragment.getDialog().dismiss();
                break;
            case 3:
                GenericBradatecAccount.logger.debug("Activation is done -> show another dlg");
                fragment.getDialog().dismiss();
                fragment.showActivationDoneDialog();
                break;
            default:
                break;
        }
    }
}

/*
 * When the pending-activation dialog is dismissed, it calls the fragment's invalid-token
 * notification with the stored activity and then finishes that activity.
 */
package at.ac.valvorix.commons.account;

import android.app.Activity;
import android.content.DialogInterface;

class PendingActivationDismissListener implements DialogInterface.OnDismissListener {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;
    final Activity activity;

    PendingActivationDismissListener(GenericBradatecAccount.PendingActivationDialogFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        GenericBradatecAccount.logger.debug("Activity: " + activity);
        GenericBradatecAccount.PendingActivationDialogFragment.notifyInvalidToken(fragment, activity);
        // Finishing comes after the notification, so the notification still receives a live
        // activity.
        activity.finish();
    }
}

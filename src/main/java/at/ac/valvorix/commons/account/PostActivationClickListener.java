/*
 * Click handler for the pending-activation dialog that triggers the post-activation step by
 * passing its fragment and the application context to notifyActivated. It neither dismisses the
 * dialog nor finishes the activity itself.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import app.bradatec.config.AppContext;

class PostActivationClickListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;

    PostActivationClickListener(GenericBradatecAccount.PendingActivationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        GenericBradatecAccount.logger.debug("Triggering post account activation");
        GenericBradatecAccount.PendingActivationDialogFragment.notifyActivated(fragment, AppContext.getContext());
    }
}

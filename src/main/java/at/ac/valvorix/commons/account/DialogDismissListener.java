/*
 * Dismiss handler for the pending-activation dialog. It cancels the given auto-click task through
 * the fragment's guiUtil, so the task cannot fire after the dialog is gone, whichever way it was
 * dismissed.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

class DialogDismissListener implements DialogInterface.OnDismissListener {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;
    final AutoClickTask listener;

    DialogDismissListener(GenericBradatecAccount.PendingActivationDialogFragment fragment,
        AutoClickTask listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        fragment.guiUtil.cancelAutoCommit(listener);
    }
}

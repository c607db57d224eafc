/*
 * Click handler that holds a pending-activation dialog fragment. A click runs no code of its own,
 * leaving any effect to the dialog itself.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

class PendingActivationIgnoreListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;

    PendingActivationIgnoreListener(GenericBradatecAccount.PendingActivationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

/*
 * Cancel button handler for the pending-activation dialog. It gives a short vibration and finishes
 * the hosting activity, leaving the dialog and the pending token untouched in its own code.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import app.haptics.Haptics;

class PendingActivationCancelListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.PendingActivationDialogFragment fragment;

    PendingActivationCancelListener(GenericBradatecAccount.PendingActivationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        GenericBradatecAccount.logger.debug("Pending activation dlg cancelled");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        // Finishing the activity also tears down the dialog fragment it hosts.
        fragment.getActivity().finish();
    }
}

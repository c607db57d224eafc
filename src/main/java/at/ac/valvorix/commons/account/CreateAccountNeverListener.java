/*
 * Handles the create-account dialog's never button. It logs and tracks the choice, vibrates,
 * closes the dialog and cancels its auto-commit task. It then opens a confirmation dialog instead
 * of recording the choice directly.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class CreateAccountNeverListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.CreateAccountDialogFragment fragment;

    CreateAccountNeverListener(GenericBradatecAccount.CreateAccountDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GenericBradatecAccount.logger.info("User: Never create account for me.");
        PiwikAnalytics.trackEvent("AccountBradatec", "CreateAccountNever");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        fragment.dismiss();
        // Cancels the pending auto-commit task so that it cannot run after the user has already
        // chosen.
        fragment.guiUtil.cancelAutoCommit(fragment.autoCommitTask);
        fragment.showConfirmNoCreateDialog();
        InactivityTimer.getInstance().onUserActivity(fragment.getActivity());
    }
}

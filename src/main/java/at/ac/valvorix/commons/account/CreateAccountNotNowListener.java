/*
 * Handles the create-account dialog's not-now button. It tracks the choice, vibrates, closes the
 * dialog and cancels its auto-commit task. It also reports the click as user activity to the
 * inactivity timer and asks the authenticator service to suppress the missing-account
 * notification. Unlike the never button, no confirmation dialog follows and no preference is set
 * here.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.diabcare.authenticator.BradatecAuthenticatorService;
import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class CreateAccountNotNowListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.CreateAccountDialogFragment fragment;

    CreateAccountNotNowListener(GenericBradatecAccount.CreateAccountDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GenericBradatecAccount.logger.info("User: Don't create account right now.");
        PiwikAnalytics.trackEvent("AccountBradatec", "CreateAccountNotNow");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        fragment.dismiss();
        fragment.guiUtil.cancelAutoCommit(fragment.autoCommitTask);
        InactivityTimer.getInstance().onUserActivity(fragment.getActivity());
        BradatecAuthenticatorService.suppressMissingAccountNotification(fragment.getActivity());
    }
}

/*
 * Decline button handler for the switch-service warning that dismisses the dialog and tracks the
 * decline event. Unlike the confirm handler, it does not notify the fragment's listener and gives
 * no vibration.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class SwitchServiceDeclineListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.SwitchServiceWarningDialogFragment fragment;

    SwitchServiceDeclineListener(GenericBradatecAccount.SwitchServiceWarningDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        GenericBradatecAccount.logger.debug("User didn't confirm the switch service warning");
        dialogInterface.dismiss();
        PiwikAnalytics.trackEvent("AccountBradatec", "SwitchServiceDecline");
    }
}

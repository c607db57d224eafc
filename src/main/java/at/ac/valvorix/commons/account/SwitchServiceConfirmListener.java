/*
 * Confirm button handler for the switch-service warning. It vibrates, dismisses the dialog,
 * forwards the confirmation to the fragment's listener if one is set, and tracks the accept event
 * in every case.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class SwitchServiceConfirmListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.SwitchServiceWarningDialogFragment fragment;

    SwitchServiceConfirmListener(GenericBradatecAccount.SwitchServiceWarningDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        GenericBradatecAccount.logger.debug("Confirmed switching service warning");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        dialogInterface.dismiss();
        // Without a listener the confirmation is only logged as an error, though the accept event
        // below is still tracked.
        if (fragment.listener != null) {
            fragment.listener.onSwitchServiceConfirmed();
        } else {
            GenericBradatecAccount.logger
                .error("No SwitchServiceWarningDlgListener defined - ignored - won't offer to switch service");
        }
        PiwikAnalytics.trackEvent("AccountBradatec", "SwitchServiceAccept");
    }
}

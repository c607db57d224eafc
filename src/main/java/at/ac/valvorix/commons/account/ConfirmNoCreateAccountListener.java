/*
 * Click handler for the confirm button of the no-account warning dialog. It records an analytics
 * event, gives a short vibration, closes the dialog and stores a preference flag.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class ConfirmNoCreateAccountListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.ConfirmNoCreateUserAccountWarningDlg dlg;

    ConfirmNoCreateAccountListener(GenericBradatecAccount.ConfirmNoCreateUserAccountWarningDlg dlg) {
        this.dlg = dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GenericBradatecAccount.logger.info("User: confirmed! No user account wanted");
        PiwikAnalytics.trackEvent("AccountBradatec", "ConfirmNeverCreateAccountConfirm");
        Haptics.getInstance(dlg.getActivity()).vibrateShort();
        dlg.dismiss();
        // Setting the no-hint flag is what makes the user's choice persist beyond this dialog.
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
    }
}

/*
 * Handles declining the no-account warning by showing the create-account dialog again under the
 * CREATE_ACCOUNT_DLG tag. If a fragment with that tag is already present, the new dialog is only
 * created and the existing one is logged.
 */
package at.ac.valvorix.commons.account;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class DeclineNoCreateAccountListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.ConfirmNoCreateUserAccountWarningDlg dlg;

    DeclineNoCreateAccountListener(GenericBradatecAccount.ConfirmNoCreateUserAccountWarningDlg dlg) {
        this.dlg = dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GenericBradatecAccount.logger.info("User: Didn't confirm to NOT create an account.");
        PiwikAnalytics.trackEvent("AccountBradatec", "ConfirmNeverCreateAccountDecline");
        // The dialog is created before the tag check and dropped if one already exists.
        DialogFragment dlg = GenericBradatecAccount.newCreateAccountDialog();
        // DialogFragment.show commits its own transaction, so the transaction begun here holds no
        // operations when committed below.
        FragmentTransaction ft = this.dlg.getFragmentManager().beginTransaction();
        Fragment prev = this.dlg.getFragmentManager().findFragmentByTag("CREATE_ACCOUNT_DLG");
        if (prev != null) {
            GenericBradatecAccount.logger.debug("Previous: " + prev);
            // we should really only have one
        } else {
            dlg.show(this.dlg.getFragmentManager(), "CREATE_ACCOUNT_DLG");
        }
        ft.commit();
    }
}

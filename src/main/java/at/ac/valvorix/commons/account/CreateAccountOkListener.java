/*
 * Handles the create-account dialog's OK button. It starts the authenticator activity with the
 * current activity's intent extras and the service URI that ServiceSelectorActivity derives from
 * that intent. Then it closes the dialog and finishes the current activity.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;
import android.content.Intent;

import at.ac.valvorix.commons.bradatec.deviceconfig.gui.ServiceSelectorActivity;
import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class CreateAccountOkListener implements DialogInterface.OnClickListener {

    final GenericBradatecAccount.CreateAccountDialogFragment fragment;

    CreateAccountOkListener(GenericBradatecAccount.CreateAccountDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GenericBradatecAccount.logger.info("User: Start creating an account for me");
        PiwikAnalytics.trackEvent("AccountBradatec", "CreateAccountOk");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        dialog.dismiss();
        fragment.guiUtil.cancelAutoCommit(fragment.autoCommitTask);
        Intent intent = new Intent(fragment.getActivity(), BradatecAuthenticatorActivity.class);
        // Extras are copied before the data is set, and the current intent must still be readable
        // here, so these lines run before finish below.
        intent.putExtras(fragment.getActivity().getIntent());
        intent.setData(ServiceSelectorActivity.getServiceUriFromNfcIntent(fragment.getActivity().getIntent()));
        fragment.startActivity(intent);
        fragment.dismiss();
        fragment.getActivity().finish();
    }
}

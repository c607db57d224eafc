/*
 * Handles acceptance in the unauthorized-account dialog. It gives short haptic feedback and closes
 * the dialog, then starts the authenticator activity with the hosting activity's extras and a
 * service URI taken from that activity's intent. Finally it records an analytics event, dismisses
 * the fragment and finishes the hosting activity.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;
import android.content.Intent;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.bradatec.deviceconfig.gui.ServiceSelectorActivity;

/**
 * Click listener for {@link GenericBradatecAccount.UnauthorizedAccountDialogFragment}.
 * Launches the authenticator activity when clicked, then dismisses the fragment
 * dialog and finishes its activity.
 */
class ReactivateAccountListener implements DialogInterface.OnClickListener
{

// CREATORS/DESTRUCTORS
    ReactivateAccountListener(GenericBradatecAccount.UnauthorizedAccountDialogFragment fragment)
    {
        this.fragment = fragment;
    }



// FIELDS
    final GenericBradatecAccount.UnauthorizedAccountDialogFragment fragment;



// INTERFACES
    /** @see DialogInterface.OnClickListener */
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        GenericBradatecAccount.logger.debug("Accepted reactivating an account");
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        dialog.dismiss();
        // The new intent carries over the extras of the hosting activity's intent, and its data
        // URI comes from that same intent through the service selector helper.
        Intent intent =
            new Intent(fragment.getActivity(),BradatecAuthenticatorActivity.class);
        intent.putExtras(fragment.getActivity().getIntent());
        intent.setData(ServiceSelectorActivity
            .getServiceUriFromNfcIntent(fragment.getActivity().getIntent()));
        fragment.startActivity(intent);
        PiwikAnalytics.trackEvent("AccountBradatec",
            "AccountUnauthorizedReactivate");
        fragment.dismiss();
        // finish() comes last, after every earlier use of getActivity() in this method.
        fragment.getActivity().finish();
    }

}

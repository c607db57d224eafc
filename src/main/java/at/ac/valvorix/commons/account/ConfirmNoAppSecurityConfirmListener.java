/*
 * Handles the positive button of the no-app-security warning dialog. It logs and tracks the
 * confirmation, gives a short vibration through the dialog fragment's activity, and then dismisses
 * that dialog fragment.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class ConfirmNoAppSecurityConfirmListener implements DialogInterface.OnClickListener {

	final BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg dialog;
	
	ConfirmNoAppSecurityConfirmListener(
			BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg dlg) {
		this.dialog=dlg;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	BradatecAuthenticatorActivity.logger.info("User: confirmed! No additional app security wanted");
		PiwikAnalytics.trackEvent("NoAppSecurity", "NoAppSecurityConfirm"); 
		// The fragment's activity is the context here, so this must run while the fragment is
		// still attached.
		Haptics.getInstance(this.dialog.getActivity()).vibrateShort();
		
		this.dialog.dismiss();
		
	}

}

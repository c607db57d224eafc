/*
 * Handles the negative button of the no-app-security warning dialog. It logs and tracks the
 * decline, then asks the host activity to pause that dialog under its TAG instead of dismissing
 * it.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.DialogPauseListener;

class ConfirmNoAppSecurityDeclineListener implements DialogInterface.OnClickListener {

	final BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg dialog;
	/**
	 * Keeps the dialog fragment because onClick needs to reach its host activity, which must
	 * implement DialogPauseListener; the DialogInterface passed to onClick is not used.
	 */
	ConfirmNoAppSecurityDeclineListener(
			BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg dlg) {
		this.dialog=dlg;
	}
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	BradatecAuthenticatorActivity.logger.info("User: Didn't confirm to DISABLE additional app security");
		PiwikAnalytics.trackEvent("NoAppSecurity", "NoAppSecurityDecline"); 
		((DialogPauseListener)this.dialog.getActivity()).pauseDialog(BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg.TAG);
	}
}

/*
 * Finishes the ResponseHandler's activity whenever the dialog is dismissed, whichever way it was
 * closed.
 */
package at.ac.valvorix.commons.thirdparty;

import android.content.DialogInterface;

/**
 * Finishes the listening activity when the dialog is dismissed
 */
class DialogDismissListener implements DialogInterface.OnDismissListener
{
	final OAuthResponseUI.ResponseHandler listener;

	DialogDismissListener( final OAuthResponseUI.ResponseHandler l )
	{
		this.listener = l;
	}

	@Override
	public void onDismiss( final DialogInterface d )
	{
		OAuthResponseUI.log.debug( "Finishing OauthResponseParser" );
		// Requires listener and its activity to be non-null at dismissal time.
		listener.activity.finish();
	}

}

package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import at.ac.valvorix.herzmobil2.R;

class InstructionsListener implements OAuthResponseUI.InstructionsDialog.InstructionsCallback
{
	final OAuthManager	outer;
	final Activity activity;

	InstructionsListener( final OAuthManager outer, final Activity activity )
	{
		this.outer = outer;
		this.activity = activity;
	}

	/**
	 * Shows a wait dialog while the browser launcher URL is fetched from the reader
	 * and the browser view is launched
	 */
	@Override
	public void onResult( final int result )
	{
		OAuthManager.logger.debug( "User read the instructions" );
		final AlertDialog.Builder waitDialogBuilder = new AlertDialog.Builder( activity );
		waitDialogBuilder.setView( LayoutInflater.from( activity ).inflate( R.layout.oauth_get_reader, null ) );
		final AlertDialog waitDialog = waitDialogBuilder.create();
		// The wait dialog is shown before the thread starts, and ReaderFetchTask dismisses it
		// whether fetching succeeds or fails. The result code is not inspected.
		waitDialog.show();
		new Thread( new ReaderFetchTask( this, waitDialog ) ).start();
	}
}

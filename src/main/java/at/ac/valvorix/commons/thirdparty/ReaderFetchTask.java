/*
 * Runs on a worker thread. It waits up to 9 seconds for the OAuth manager's reader future, builds
 * the authorization URL from the service and its parameters, and launches it in a custom tab. Any
 * failure, including a timeout, is logged with the API name and reported through postToUiThread.
 * The wait dialog is dismissed in either case.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.AlertDialog;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Retrieves the launch [instructions] [url] for the browser via the reader of a specific reader facility
 */
class ReaderFetchTask implements Runnable
{
	final InstructionsListener outer;
	final AlertDialog dialog;

	ReaderFetchTask( final InstructionsListener outer, final AlertDialog dialog )
	{
		this.outer = outer;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		try
		{
			final ThirdPartyService info = outer.outer.readerFuture.get( 9000, TimeUnit.MILLISECONDS );
			final Uri uri = Uri.parse( info.getService().getAuthorizationUrl( info.getParams() ) );
			outer.outer.launch( uri );
		}
		catch ( final Exception e )
		{
			OAuthManager.logger.error( "Couldn't get the reader :/ - {} Integration disabled: {}",
				outer.outer.apiName,
				e.getMessage() );
			outer.outer.postToUiThread();
		}
		dialog.dismiss();
	}
}

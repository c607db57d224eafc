package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to launch a Chrome custom tab browser window.
 *
 * <ol>
 * <li>Bind to the Chrome app and receive a client
 * <li>Create a session from the client
 * <li>Create and customize a builder for the session
 * <li>Launch browser using the built intent
 * </ol>
 */
public abstract class CustomTabsManager extends ActivityBoundTask implements DeviceManager
{
	static final Logger logger = LoggerFactory.getLogger( CustomTabsManager.class );

	private androidx.browser.customtabs.CustomTabsServiceConnection connection;
	/**
	 * The client is acquired from the service connection
	 */
	androidx.browser.customtabs.CustomTabsClient client;
	/**
	 * A session is created from the client
	 */
	private androidx.browser.customtabs.CustomTabsSession session;

	/**
	 * Creates a new manager and starts service bind to the Chrome app.
	 */
	protected CustomTabsManager( final Activity ctx )
	{
		super( ctx );
		bindService( ctx );
	}

	/**
	 * A session is created once and reused. It is dropped whenever no client is connected, so this
	 * may return null.
	 */
	private androidx.browser.customtabs.CustomTabsSession getSession()
	{
		if ( client == null )
		{
			session = null;
		}
		else if ( session == null )
		{
			logger.debug( "Creating new session" );
			session = client.newSession( new CustomTabsNavigationCallback( this ) );
		}

		return session;
	}

	public void release()
	{
		logger.debug( "Releasing custom tabs manager" );

		// Unbinds only if binding succeeded; a failed bind leaves connection null.
		if ( connection != null )
		{
			logger.debug( "unbinding service" );
			activityRef.get().unbindService( connection );
		}
	}

	/**
	 * Launches a browser window for the given URI using a session.
	 */
	@SuppressWarnings("deprecation")
	protected void launch( final Uri uri )
	{
		if ( uri != null )
		{
			final Context ctx = activityRef.get();
			final androidx.browser.customtabs.CustomTabsIntent.Builder ctBuilder = new androidx.browser.customtabs.CustomTabsIntent.Builder( getSession() );
			ctBuilder.setToolbarColor( ctx.getResources().getColor( android.R.color.holo_green_light ) );
			ctBuilder.setShowTitle( true );
			final androidx.browser.customtabs.CustomTabsIntent cti = ctBuilder.build();
			// The tab opens in a new task, and NO_HISTORY keeps it out of history once the user
			// leaves it.
			cti.intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
			cti.intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			logger.debug( "launch from activity {}", uri );
			cti.launchUrl( ctx, uri );
		}
		else
		{
			logger.warn( "Ignoring launch of browser to NULL uri" );
		}
	}

	/**
	 * Binds to the Chrome application to enable custom tab management.
	 */
	private void bindService( final Activity ctx )
	{
		logger.debug( "bindCustomTabsService" );
		if ( client != null )
		{
			logger.debug( "We do have a client already" );
			return;
		}
		connection = new CustomTabsConnection( this );
		// A failed bind resets connection so that release skips unbinding.
		if ( !androidx.browser.customtabs.CustomTabsClient.bindCustomTabsService( ctx, "com.android.chrome", connection ) )
		{
			connection = null;
		}
	}

}

/*
 * Stores the CustomTabsClient in the owning manager when the service connects and sets it to null
 * on disconnect. While it is null, the manager's getSession returns null and a launch builds its
 * intent without a session.
 */
package at.ac.valvorix.commons.thirdparty;

import android.content.ComponentName;

/**
 * Handles initial connection with and disconnection from the Chrome app.
 */
class CustomTabsConnection extends androidx.browser.customtabs.CustomTabsServiceConnection
{
	final CustomTabsManager manager;

	CustomTabsConnection( final CustomTabsManager outer )
	{
		manager = outer;
	}

	@Override
	public void onCustomTabsServiceConnected( final ComponentName name, final androidx.browser.customtabs.CustomTabsClient client )
	{
		CustomTabsManager.logger.debug( "onCustomTabsServiceConnected: got client: {}", client );

		manager.client = client;
	}

	@Override
	public void onServiceDisconnected( final ComponentName name )
	{
		manager.client = null;
	}

}

package at.ac.valvorix.commons.thirdparty;

import android.os.Bundle;

/**
 * Callback receiving navigation events of a Custom Tab in the Chrome app
 */
class CustomTabsNavigationCallback extends androidx.browser.customtabs.CustomTabsCallback
{
	final CustomTabsManager manager;

	CustomTabsNavigationCallback( final CustomTabsManager outer )
	{
		manager = outer;
	}

	/**
	 * Navigation events are only logged; neither the code nor the bundle is acted on.
	 */
	@Override
	public void onNavigationEvent( final int code, final Bundle data )
	{
		CustomTabsManager.logger.warn( "onNavigationEvent: Code = {}", code );
	}
}

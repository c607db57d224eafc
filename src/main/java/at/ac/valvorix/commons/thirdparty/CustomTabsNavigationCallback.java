package at.ac.valvorix.commons.thirdparty;

import android.os.Bundle;

/**
 * Callback receiving navigation events of a Custom Tab in the Chrome app
 */
class CustomTabsNavigationCallback extends a.b.a.a_2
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
	public void a( final int code, final Bundle data )
	{
		CustomTabsManager.logger.warn( "onNavigationEvent: Code = {}", code );
	}
}

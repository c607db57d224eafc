/*
 * Logs a marker line when a boot-complete broadcast (the system one or the mock action) or the
 * app-upgrade action arrives; every other action gets only the debug trace. Before any checks,
 * each call stores its context and intent in instance fields.
 */
package at.ac.valvorix.diabcare.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bradatec.config.BuildInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiver for boot complete and app upgrade broadcasts.
 */
public class EventBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(EventBroadcastReceiver.class);

  private Context lastContext;
  private Intent lastIntent;
		  
  // Action to mock incoming boot complete events
  public static final String ACTION_MOCK_BOOT_COMPLETE = "at.ac.valvorix.diabcare.event.EventBroadcastReceiver.ACTION_MOCK_BOOT_COMPLETE";

	public static final String ACTION_ON_APP_UPGRADE = "at.ac.valvorix.diabcare.event.EventBroadcastReceiver.ACTION_ON_APP_UPGRADE";

	private void rememberReceiver(Context ctx, Intent intent) {
		lastContext = ctx;
		lastIntent = intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	  rememberReceiver(context, intent);
    // The whole intent is traced only in debuggable builds.
    if(BuildInfo.debuggable) {
      LOGGER.trace("EventReceiver.onReceive: " + intent);
    }

    // The mock action takes the same branch as the system boot broadcast, so an intent sent with
    // ACTION_MOCK_BOOT_COMPLETE triggers boot handling without a reboot.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
				ACTION_MOCK_BOOT_COMPLETE.equals(intent.getAction())) {
	    LOGGER.info("*** BOOT COMPLETE ***");
    } else if(ACTION_ON_APP_UPGRADE.equals(intent.getAction())) {
	    LOGGER.info("*** APP UPGRADE ***");
    }
	}


}

/*
 * Disables a view, then re-enables it 200 ms later through a handler on the main looper, so taps
 * are ignored in that window. One instance, held by InstanceHolder, owns the handler; each message
 * carries the view as obj with what code 1.
 */
package at.ac.valvorix.commons.gui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Briefly disables views to minimize erroneous clicks
 */
public class ViewUnlocker {
    private final Handler handler;
    private static final Logger log = LoggerFactory.getLogger(ViewUnlocker.class);

    private ViewUnlocker() {
        // Binding to the main looper makes the unlock run on the UI thread, whichever thread first
        // touches the class.
        this.handler = new UnlockHandler();
    }

    private static class InstanceHolder {
        /**
         * The holder class is initialised on first access, so the instance is created lazily and
         * only once by the JVM.
         */
        private static final ViewUnlocker instance = new ViewUnlocker();
    }

    public static void disableBriefly(View view) {
        if (view != null) {
            view.setEnabled(false);
            try {
				InstanceHolder.instance.handler.sendMessageDelayed(
							InstanceHolder.instance.handler.obtainMessage(
									1, view), 200L
					);
            }
            catch (Exception e) {
                // If the message cannot be queued, the view is enabled at once, so it is not left
                // disabled.
                log.error("Couldn't send the UNLOCK message - will unlock right now", e);
                view.setEnabled(true);
            }
        }
    }

    private static final class UnlockHandler extends Handler {
        UnlockHandler() {
            super(Looper.getMainLooper());
        }
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Only what code 1 unlocks a view; any other message is just logged.
    		switch(msg.what) {
			case 1: // UNLOCK
    			try {
					View view = (View)msg.obj;
    				view.setEnabled(true);
    			}
    			catch (Exception e) {
    				log.error("Couldn't enable view during unblock {}", msg.obj);
    			}
    			break;
    		default:
    			log.error("Ignoring message {}", msg);
    		}
    	}
    }
}

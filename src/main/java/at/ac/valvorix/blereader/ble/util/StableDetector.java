/*
 * Debounces attribute updates: each scheduleUpdate cancels any pending stable message and posts a
 * new one for one second later, so the listener hears only about the last attribute of a burst.
 * Messages run on the main looper, so onStable is called on the main thread whatever thread called
 * scheduleUpdate.
 */
package at.ac.valvorix.blereader.ble.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import at.ac.valvorix.blereader.ble.gatt.BaseAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StableDetector extends Handler {

    private static final Logger log = LoggerFactory.getLogger(StableDetector.class);
    // Delivered once no further update arrived within the delay
    private static final int MSG_STABLE = 1;

    private final StableListener listener;

    public interface StableListener {
        void onStable(BaseAttribute o);
    }

    public StableDetector(final StableListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void scheduleUpdate(BaseAttribute attribute) {
        log.debug("value update: " + attribute);
        removeMessages(MSG_STABLE);
        // E.g. updates at 0, 400 and 900 ms yield a single onStable with the third attribute at
        // about 1900 ms.
        sendMessageDelayed(obtainMessage(MSG_STABLE, attribute), 1000);
    }

    @Override
    public void handleMessage(Message msg) {
        log.debug("Stable detection msg: " + msg);
        switch (msg.what) {
            case MSG_STABLE:
                log.debug("We've got a stable reading");
                if (listener != null) {
                    listener.onStable((BaseAttribute) msg.obj);
                } else {
                    log.warn("No listener set to be notified about stable readings");
                }
                break;
        }
        super.handleMessage(msg);
    }
}

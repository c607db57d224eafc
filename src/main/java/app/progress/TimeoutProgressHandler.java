package app.progress;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for progress timeouts.
 */

public class TimeoutProgressHandler  extends Handler {
    private static final Logger LOG = LoggerFactory.getLogger(TimeoutProgressHandler.class);

    private final ProgressBar progressBar;
    private TimeoutListener listener;


    /**
     * Private constructor. Pass {@link ProgressBar} and maximum time to complete in seconds.
     * @param progressBar progress bar.
     * @param timeOutDurationSec timeout in seconds.
     */
    private TimeoutProgressHandler(ProgressBar progressBar, int timeOutDurationSec) {
        // Assigned before the null check so the final field is always set; with null, no tick is
        // ever queued.
        this.progressBar = progressBar;

        if (progressBar == null) {
            LOG.warn("No progressBar bar on ble scanner dialog to handle timeout");
            return;
        }

        // Each 100 ms tick subtracts 10, so 30 s gives max 3000 and reaches 0 after 300 ticks.
        if (timeOutDurationSec > 0) {
            // We know how long the operation will take on maximum like scanning ble
            int max = timeOutDurationSec * 100;
            LOG.debug("Initialize progress to {}", max);

            progressBar.setIndeterminate(false);
            progressBar.setMax(max); // We count in steps of 10ms - so multiply factor with 100
            progressBar.setProgress(max);
            sendEmptyMessageDelayed(1, 100);
        } else {
            // A zero or negative timeout queues no countdown, so onTimeout never fires.
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * The countdown starts inside the constructor, so this must run on a thread with a Looper.
     */
    public static TimeoutProgressHandler create(ProgressBar progressBar, int timeOutDurationSec) {
        return new TimeoutProgressHandler(progressBar, timeOutDurationSec);
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Once the bar is not shown, no next tick is queued and the countdown stops for good.
        if (msg.what == 1 && progressBar.isShown()) {
            progressBar.setProgress(progressBar.getProgress() - 10);

            if (progressBar.getProgress() <= 0) {
                LOG.debug("BLE Scanner Dialog time out reached");
                if (listener != null) {
                    listener.onTimeout();
                }
            } else {
                sendEmptyMessageDelayed(1, 100);
            }
        }
    }

    /**
     * Set listener for timeout reached.
     * @param listener the listener.
     * @return the instance.
     */
    public TimeoutProgressHandler setListener(TimeoutListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Interface definition for callbacks on timeout.
     */
    public interface TimeoutListener {
        /**
         * Callback fired after progressbar finished.
         */
        void onTimeout();
    }
}

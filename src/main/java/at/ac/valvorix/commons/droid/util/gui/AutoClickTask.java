/*
 * Counts down on a button and then clicks it. doInBackground turns the delay into whole seconds
 * and publishes one count per second. On the UI thread, onProgressUpdate saves the button's text,
 * size and typeface on the first count, switches to the auto-click style and appends the remaining
 * seconds. It restores the saved state once the count reaches zero or below, and onCancelled
 * restores it too. onPostExecute then performs the click, which AsyncTask runs only when the task
 * was not cancelled; the task must be started with exactly one delay in milliseconds.
 */
package at.ac.valvorix.commons.droid.util.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.Button;

import app.resources.StyleIds;
import app.bradatec.config.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoClickTask extends AsyncTask<Long, Integer, Void> {

    private static final Logger log = LoggerFactory.getLogger(AutoClickTask.class);
    private final Button button;

    private int remainingSeconds;

    private String progressFormat = null;
    private CharSequence originalText = null;
    /**
     * Stored in pixels, as returned by getTextSize, which is why restoreButtonState sets it back
     * with COMPLEX_UNIT_PX.
     */
    private Float originalTextSize = null;
    private Typeface originalTypeface = null;

    public AutoClickTask(final Button button) {
        this.button = button;
    }

    private void restoreButtonState() {
        /** Restore original state */
        if (button != null) {
            if (this.originalText != null) {
                button.setText(this.originalText);
            }

            if (this.originalTextSize != null) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
            }

            if (this.originalTypeface != null) {
                button.setTypeface(this.originalTypeface);
            }
        }

    }

    /**
     * @return The remaining time until the button will be clicked
     */
    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    @Override
    protected void onCancelled() {
        log.debug("AutoClickTask.Cancelled");
        restoreButtonState();
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(final Long... aDelay) {
        if (button != null) {
            if (aDelay.length != 1) {
                throw new IllegalArgumentException(
                    "Auto commit task is only allowed to handle one delay at a time");
            }

            // Integer division drops the fraction: a delay of 2500 ms gives 2 counts. Anything
            // under 1000 ms gives 0, so the loop is skipped and only the final restoring count is
            // published.
            remainingSeconds = (int) (aDelay[0] / 1000);

            log.debug("Waiting s: " + remainingSeconds);
            while (remainingSeconds > 0 && !this.isCancelled()) {
                publishProgress(remainingSeconds);
                try {
                    log.debug(this + " Wait:" + remainingSeconds);
                    // cancel(true) interrupts this sleep; the exception is swallowed, and the loop
                    // condition then sees isCancelled and exits.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                remainingSeconds--;
            }

            // Publish the final count (<=0) so that the original button text gets restored
            publishProgress(remainingSeconds);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        // Save the original button state on the first update
        if (originalText == null) {
            CharSequence text;
            if (null != (text = button.getText())) {
                originalText = text;
                originalTextSize = button.getTextSize();
                originalTypeface = button.getTypeface();
                // With original text OK and a count of 5, this formats to OK (5s).
                progressFormat = originalText + " (%1$ds)";
                final Context context = AppContext.getContext();
                button.setTextAppearance(context, StyleIds.AutoClickButton);
            }
        }

        if (progressFormat != null) {
            if (values[0] > 0) {
                button.setText(String.format(progressFormat, values[0]));
            } else {
                restoreButtonState();
            }
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        if (button != null) {
            button.performClick();
        }
    }
}

package app.haptics;

import android.content.Context;
import android.os.Vibrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Haptics {

    static final Logger log = LoggerFactory.getLogger(Haptics.class);
    final Vibrator vibrator;

    private static Haptics instance = null;

    private Haptics(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public void vibrateShort() {
        if (vibrator != null) {
            vibrator.vibrate(50);
        }
    }

    public static synchronized Haptics getInstance(Context context) {
        if (instance == null) {
            if (context == null) throw new IllegalArgumentException("Must provide a valid context for " +
                "haptic feedback creation");
            instance = new Haptics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs a sequence of vibration pulses on a background thread.
     *
     * @param hapticInMillis the length of time (in milliseconds) of each vibrating pulse
     * @param pauseInMillis the length of time (in milliseconds) of the pause after each pulse
     * @param hapticCount the number of pulses
     */
    public void vibratePulses(final long hapticInMillis, final long pauseInMillis,
                               final int hapticCount) {
        if (vibrator != null) {
            new Thread(new VibrationLoop(this, hapticCount, hapticInMillis, pauseInMillis)).start();
        }
    }
}

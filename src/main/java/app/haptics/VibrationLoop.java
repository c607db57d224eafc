package app.haptics;

/**
 * Vibrates a given number of times, sleeping for a fixed pause after each pulse.
 * Meant to be run on a background thread.
 */
class VibrationLoop implements Runnable {

    final Haptics haptics;
    final int repeatCount;
    final long vibrateMillis;
    final long pauseMillis;

    VibrationLoop(final Haptics haptics, final int repeatCount,
                  final long vibrateMillis, final long pauseMillis) {
        this.haptics = haptics;
        this.repeatCount = repeatCount;
        this.vibrateMillis = vibrateMillis;
        this.pauseMillis = pauseMillis;
    }

    @Override
    public void run() {
        for (int i = 0; i < repeatCount; i++) {
            haptics.vibrator.vibrate(vibrateMillis);
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                Haptics.log.error("Buzz Issue: " + e);
            }
        }
    }
}

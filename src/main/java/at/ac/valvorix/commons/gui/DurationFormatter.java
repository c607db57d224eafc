/*
 * Turns a duration in minutes or milliseconds into a zero-padded clock string. It splits the value
 * into hours, minutes, seconds and leftover milliseconds, then picks fields by style; minutes are
 * first converted to milliseconds, so both entry points share one path.
 */
package at.ac.valvorix.commons.gui;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DurationFormatter {
    private static final Logger log = LoggerFactory.getLogger(DurationFormatter.class);

    public enum FormatStyle {
        LONG,
        MEDIUM,
        SHORT
    }

    /**
     * For example, 90 minutes becomes 5,400,000 ms, which prints as "01:30" in SHORT style.
     */
    public static String formatMinutes(long durationInMinutes, FormatStyle formatStyle) {
        return formatMillis(TimeUnit.MINUTES.toMillis(durationInMinutes), formatStyle);
    }

    public static String formatMillis(long durationInMillis, FormatStyle formatStyle) {

        // Each unit comes from what the larger units leave over: 3,723,456 ms gives 1 h, 2 min, 3
        // s and 456 ms, printed "01:02:03.456" in LONG.
        long hours = TimeUnit.MILLISECONDS.toHours(durationInMillis);
        long millisRemainingAfterHoursSubtracted = durationInMillis - TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisRemainingAfterHoursSubtracted);
        long millisRemainingAfterMinutesSubtracted = millisRemainingAfterHoursSubtracted - TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisRemainingAfterMinutesSubtracted);
        long millisRemainingAfterSecondsSubtracted = millisRemainingAfterMinutesSubtracted - TimeUnit.SECONDS.toMillis(seconds);

        switch (formatStyle) {
            case LONG:
                // Locale.US keeps ASCII digits whatever the device locale; hours are not wrapped
                // at 24, so 25 hours prints "25".
                return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millisRemainingAfterSecondsSubtracted);
            case MEDIUM:
                return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            case SHORT:
                return String.format(Locale.US, "%02d:%02d", hours, minutes);
            default:
                throw new IllegalArgumentException("Unknown format - must be LONG, MEDIUM or SHORT");
        }
    }
}

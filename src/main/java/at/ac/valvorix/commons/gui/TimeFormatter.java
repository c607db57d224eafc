/*
 * Formats Android Time values, RFC 3339 strings and Dates for display in the default locale's
 * short date, short time and medium date-time styles, through one shared instance.
 */
package at.ac.valvorix.commons.gui;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    private final DateFormat dateTimeFormat;
    private static TimeFormatter instance;

    private TimeFormatter() {
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    /**
     * The instance is created on the first call and reused on every later one.
     */
    public static TimeFormatter getInstance() {
        if (instance == null) {
            instance = new TimeFormatter();
        }

        return instance;
    }

    public String formatTime(Time time) {
        // toMillis(true) ignores the stored daylight-saving flag and works it out from the date
        // itself.
        return timeFormat.format(new Date(time.toMillis(true)));
    }

    public String formatDate(Time time) {
        return dateFormat.format(new Date(time.toMillis(true)));
    }

    public String formatTimestamp(String timestamp) {
        Time time = new Time();
        // A malformed string makes parse3339 throw TimeFormatException, which reaches the caller.
        time.parse3339(timestamp);
        return dateTimeFormat.format(new Date(time.toMillis(true)));
    }

    public String formatDateTime(Date time) {
        return dateTimeFormat.format(time);
    }

}

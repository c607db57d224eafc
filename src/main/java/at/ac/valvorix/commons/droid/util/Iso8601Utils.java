/*
 * Formats and parses ISO 8601 timestamps, and turns ISO 8601 durations into seconds or into
 * localized text. Each instance holds four SimpleDateFormat objects built in the constructor for
 * the default locale. Formatting uses the millisecond-with-offset pattern, while parsing tries the
 * patterns from most to least specific. Both duration methods share one regular expression whose
 * numbered groups hold the year, month, week and day amounts, the whole time section, and the
 * hour, minute and second amounts. humanizeMillis stands apart and builds English text from a
 * count.
 */
package at.ac.valvorix.commons.droid.util;

import android.text.TextUtils;

import app.resources.StringIds;
import app.bradatec.config.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Iso8601Utils {

    private final static Logger logger = LoggerFactory.getLogger(Iso8601Utils.class);
    /**
     * (?!$) rejects a bare "P", and T(?=\d) rejects a "T" with no digit after it. Group 5 captures
     * the whole time part and both callers skip it, so the amounts sit in groups 1–4 and 6–8.
     * Month and minute both end in M and are told apart only by whether they come before or after
     * the T.
     */
    Pattern durationPattern = Pattern.compile("^P(?!$)([\\d.,]+Y)?([\\d.,]+M)?([\\d.,]+W)?([\\d.,]+D)?(T(?=\\d)([\\d.,]+H)?([\\d.,]+M)?([\\d.,]+S)?)?$");

    private final Locale locale = Locale.getDefault();

    private final SimpleDateFormat microsDateFormat;
    private final SimpleDateFormat millisDateFormat;
    private final SimpleDateFormat offsetDateFormat;
    private final SimpleDateFormat plainDateFormat;

    private Iso8601Utils() {
        // XXX formats and parses offsets like "+01:00" ("Z" at UTC), as RFC 3339 readers expect.
        microsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", locale);
        millisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", locale);
        offsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
        plainDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
    }

    /**
     * Each call builds a new instance, so callers holding separate instances never share its
     * SimpleDateFormat fields, which are not thread-safe.
     */
    public static Iso8601Utils getInstance() {
        return new Iso8601Utils();
    }

    /**
     * The text has three fraction digits and the default time zone's offset for the current
     * moment.
     */
    public String formatNow() {
        Date now = new Date();
        SimpleDateFormat format = millisDateFormat;
        return format.format(now);
    }

    /**
     * Converts an ISO8601 duration to seconds
     *
     * @param duration ISO8601 Duration in the format P[n]Y[n]M[n]DT[n]H[n]M[n]S or P[n]W
     * @return the duration in seconds
     * @throws java.lang.IllegalArgumentException when string not conforms to ISO8601
     */
    public long durationToSeconds(final String duration) {
        long result = 0;
        // Null or empty input yields 0 rather than an exception.
        if (!TextUtils.isEmpty(duration)) {
            final Matcher matcher = durationPattern.matcher(duration);
            if (!matcher.matches()) {
                throw new IllegalArgumentException(duration + "is not a valid ISO8601 duration");
            }
            // Each matched group ends in its unit letter, which is cut off before the number is
            // parsed. For example, "P1DT2H30M" gives 86400 + 7200 + 1800 = 95400.
            for (int i = 1; i <= matcher.groupCount(); i++) {
                final String group = matcher.group(i);
                if (i != 5 && group != null) {
                    // longValue truncates, so fractions are dropped for every unit except seconds.
                    // For example, "PT1.5H" counts as 3600, not 5400.
                    final Double val = Double
                        .valueOf(group.substring(0, group.length() - 1));
                    switch (i) {
                        case 1:
                            logger.warn("Ambiguous conversion from ISO8601 duration to seconds: assuming a year has 365 days");
                            result += TimeUnit.DAYS.toSeconds(val.longValue())
                                * 365;
                            break;
                        case 2:
                            logger.warn("Ambiguous conversion from ISO8601 duration to seconds: assuming a month has 30 days");
                            result += TimeUnit.DAYS.toSeconds(val.longValue())
                                * 30;
                            break;
                        case 3:
                            result += TimeUnit.DAYS.toSeconds(val.longValue())
                                * 7;
                            break;
                        case 4:
                            result += TimeUnit.DAYS.toSeconds(val.longValue());
                            break;
                        case 6:
                            result += TimeUnit.HOURS.toSeconds(val.longValue());
                            break;
                        case 7:
                            result += TimeUnit.MINUTES.toSeconds(val.longValue());
                            break;
                        case 8:
                            // The compound assignment adds the full double and then truncates the
                            // sum to long. Starting from 0, "PT2.9S" adds 2.
                            result += val;
                            break;
                    }
                }
            }
        }
        logger.trace("ISO8601 duration {} = {} seconds", duration, result);
        return result;
    }

    public Date parseDate(String text) {
        Date date = null;
        // Null or empty text returns null. Otherwise the first pattern that parses wins, and if
        // none fits, an IllegalArgumentException wraps the last ParseException.
        if (text != null && text.length() > 0) {
            try {
                // Most specific pattern first. parse(String) accepts a matching prefix and ignores
                // the rest, so an earlier plain pattern would read "…:00+02:00" and drop the
                // offset.
                // "S" counts milliseconds, so six fraction digits are cut to the first three.
                date = microsDateFormat.parse(text.replaceFirst("(\\.\\d{3})\\d{3}(?!\\d)", "$1"));
            } catch (ParseException e1) {
                try {
                    date = millisDateFormat.parse(text);
                } catch (ParseException e2) {
                    try {
                        date = offsetDateFormat.parse(text);
                    } catch (ParseException e3) {
                        try {
                            // Text without an offset is read as local time in the default time
                            // zone.
                            date = plainDateFormat.parse(text);
                            logger.warn("Given date {} does not hold timezone offset information - will use default timezone to calculate offset at given time", text);
                        } catch (ParseException pe) {
                            final String errorMsg = "Couldn't parse the invalid ISO8601 string: " + text;
                            logger.error(errorMsg);
                            throw new IllegalArgumentException(errorMsg, pe);
                        }
                    }
                }
            }
        }
        return date;
    }

    /**
     * Converts a given ISO8601-Duration time to a human readable representation
     *
     * @param duration ISO8601 Duration in the format P[n]Y[n]M[n]DT[n]H[n]M[n]S or P[n]W
     * @return human readable format in words, e.g. "1 year, 3 month"
     * @throws java.lang.IllegalArgumentException when string not conforms to ISO8601
     */
    public String humanReadableDuration(String duration) {
        final StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(duration)) {
            final Matcher matcher = durationPattern.matcher(duration);
            if (matcher.matches()) {
                // Each present group adds its number exactly as written, fraction included,
                // followed by the localized unit word and ", ". For example, "P1DT2H" becomes "1
                // <day word>, 2 <hour word>, " before the tail is trimmed.
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    final String group = matcher.group(i);
                    if (i != 5 && group != null) {
                        String unit = null;
                        switch (i) {
                            case 1:
                                // The unit words come from the application's string resources, so
                                // this needs AppContext to supply a context.
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_YEARS);
                                break;
                            case 2:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_MONTHS);
                                break;
                            case 3:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_WEEKS);
                                break;
                            case 4:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_DAYS);
                                break;
                            case 6:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_HOURS);
                                break;
                            case 7:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_MINUTES);
                                break;
                            case 8:
                                unit = AppContext.getContext().getString(StringIds.MDC_HF_ACTIVITY_TIME_SECONDS);
                                break;
                        }
                        if (unit != null) {
                            builder.append(String.format(Locale.US, "%s %s, ", group.substring(0, group.length() - 1), unit));
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException(duration + "is not a valid ISO8601 duration to be human readable");
            }
        }
        // This drops the final ", ". Null or empty input leaves the builder empty, so the result
        // is "".
        final int length = builder.length();
        final StringBuilder output = length > 2 ? builder.delete(length - 2, length) : builder;
        return output.toString();
    }

    public String formatDate(Date date) {
        // Null in gives null out. Otherwise the output has the same shape as formatNow.
        if (date != null) {
            SimpleDateFormat format = millisDateFormat;
            return format.format(date);
        } else {
            return null;
        }
    }

    public String humanizeMillis(long millis) {
        StringBuffer text = new StringBuffer();
        // The argument is multiplied by 1000, and the rest works in milliseconds, so one unit of
        // the argument counts as one second. For example, 3725 gives 3725000 ms, which becomes "1
        // hour, 2 minutes and 5 seconds".
        long temp = 1000 * millis;
        if (temp >= 1000) {
            long days = temp / 86400000;
            if (days > 0) {
                temp -= days * 86400000;
                text.append(days);
                text.append(" day");
                text.append(days > 1 ? "s" : "");
                // A comma follows only when at least a minute remains. For example, 86405 gives "1
                // day and 5 seconds", while 86700 gives "1 day, 5 minutes".
                text.append(temp >= 60000 ? ", " : "");
            }
            long hours = temp / 3600000;
            if (hours > 0) {
                temp -= hours * 3600000;
                text.append(hours);
                text.append(" hour");
                text.append(hours > 1 ? "s" : "");
                text.append(temp >= 60000 ? ", " : "");
            }
            long minutes = temp / 60000;
            if (minutes > 0) {
                temp -= minutes * 60000;
                text.append(minutes);
                text.append(" minute");
                text.append(minutes > 1 ? "s" : "");
            }
            // " and " goes in only when earlier text exists and at least a second remains, so 5
            // alone gives just "5 seconds".
            if (!text.toString().equals("") && (temp >= 1000)) {
                text.append(" and ");
            }
            long seconds = temp / 1000;
            if (seconds > 0) {
                text.append(seconds);
                text.append(" second");
                text.append(seconds > 1 ? "s" : "");
            }
            return text.toString();
        }
        // Any argument of 0 or below ends here.
        return "0 second";
    }
}

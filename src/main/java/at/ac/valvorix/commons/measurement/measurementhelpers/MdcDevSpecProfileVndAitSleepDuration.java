/*
 * Formats a sleep-duration measurement into one log line: wake time, total sleep with a per-phase
 * breakdown, and an optional wake count. getMeasurementLogData passes the outputs of getWake and
 * getSleepDurations into an HTML string resource. Both rely on getFormatted to render a number of
 * seconds as a clock-style string with a unit, and appendIfPositive lists only the phases with
 * time in them. Missing phase observations count as 0, and a missing wake time counts as -1, which
 * is shown as "?".
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;

import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorSpecProfile;

import java.util.Map;

public class MdcDevSpecProfileVndAitSleepDuration extends MeasurementHelper {

    public static final String MSMT_TYPE =
            VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_SLEEP_DURATION.name();

    public static final Dimension DEFAULT_UNIT_DURATION = Dimension.MDC_DIM_S;
    public static final Dimension DEFAULT_UNIT_COUNT = Dimension.MDC_DIM_DIMLESS;
    public static final String WAKE_SECONDS =
            VendorAttribute.MDC_VND_AIT_SLEEP_DURATION_WAKE_SECONDS.name();
    public static final String WAKE_COUNT =
            VendorAttribute.MDC_VND_AIT_SLEEP_DURATION_WAKE_COUNT.name();
    public static final String LIGHT_SECONDS =
            VendorAttribute.MDC_VND_AIT_SLEEP_DURATION_LIGHT_SECONDS.name();
    public static final String DEEP_SECONDS =
            VendorAttribute.MDC_VND_AIT_SLEEP_DURATION_DEEP_SECONDS.name();
    public static final String REM_SECONDS =
            VendorAttribute.MDC_VND_AIT_SLEEP_DURATION_REM_SECONDS.name();

    /**
     * Each part ends with ", " so that the caller can strip the trailing separator once, after all
     * phases are added.
     */
    private static void appendIfPositive(StringBuilder builder, int resId, int duration) {
        if (duration > 0) {
            builder
                    .append(AppContext.getContext().getString(resId, getFormatted(duration)))
                    .append(", ");
        }
    }

    /**
     * Durations of 30 minutes (1800 s) or more use %H:%M with the long unit, and shorter ones use
     * %M:%S with the short unit. A trailing ":00" is then removed. For example, 5400 s gives
     * "01:30", while 3600 s gives "01:00", which is trimmed to "01".
     */
    private static String getFormatted(int duration) {
        StringBuilder builder = new StringBuilder();
        String unit;
        if (duration >= 0) {
            // Using GMT keeps the device time zone from shifting the epoch-based value, so
            // duration*1000 lines up directly with hours, minutes and seconds.
            Time durationTime = new Time("GMT");
            // The cast to long happens before the multiplication so that large second counts do
            // not overflow int.
            durationTime.set((long) duration * 1000);
            if (duration >= 30*60) {
                unit = AppContext.getContext().getString(R.string.obs_log_sleep_duration_unit_long);
                builder.append(durationTime.format("%H:%M"));
            } else {
                unit = AppContext.getContext().getString(R.string.obs_log_sleep_duration_unit_short);
                builder.append(durationTime.format("%M:%S"));
            }
            // For 600 s the text is "10:00"; its last two characters are "00", so the last three
            // are deleted, leaving "10".
            String lastTwo = builder.substring(builder.length() - 2);
            if ("00".equals(lastTwo)) {
                builder.delete(builder.length() - 3, builder.length());
            }
            if (!TextUtils.isEmpty(unit)) {
                builder
                        .append(" ")
                        .append(unit);
            }
        } else {
            // This branch handles negative input, such as the -1 default from getWake, and prints
            // "?" with the long unit.
            builder
                    .append("? ")
                    .append(AppContext.getContext().getString(R.string.obs_log_sleep_duration_unit_long));
        }
        return builder.toString();
    }

    private static String getSleepDurations(Map<String, Observation> allObservations) {
        StringBuilder builder = new StringBuilder();
        // Phases that are absent default to "0"; a value that is present must be an integer
        // string, or parseInt throws.
        int lightSeconds = Integer.parseInt(allObservations.containsKey(LIGHT_SECONDS) ? allObservations.get(LIGHT_SECONDS).value : "0");
        int deepSeconds  = Integer.parseInt(allObservations.containsKey(DEEP_SECONDS) ? allObservations.get(DEEP_SECONDS).value : "0");
        int remSeconds   = Integer.parseInt(allObservations.containsKey(REM_SECONDS) ? allObservations.get(REM_SECONDS).value : "0");
        int totalSeconds = lightSeconds + deepSeconds + remSeconds;
        builder.append(getFormatted(totalSeconds));
        // With a zero total no parentheses are added, so getFormatted(0) alone is shown: "00:00"
        // trimmed to "00", plus the short unit.
        if (totalSeconds > 0) {
            builder.append(" (");
            appendIfPositive(builder, R.string.obs_log_sleep_duration_light, lightSeconds);
            appendIfPositive(builder, R.string.obs_log_sleep_duration_deep, deepSeconds);
            appendIfPositive(builder, R.string.obs_log_sleep_duration_rem, remSeconds);
            // A total above 0 means at least one phase was positive and appended, so a trailing ",
            // " always exists here to remove.
            builder.delete(builder.length() - 2, builder.length());
            builder.append(')');
        }
        return builder.toString();
    }

    private static String getWake(Map<String, Observation> allObservations) {
        // -1 marks a missing wake time, so getFormatted prints "?" instead of a duration.
        int wakeSeconds = Integer.parseInt(allObservations.containsKey(WAKE_SECONDS) ? allObservations.get(WAKE_SECONDS).value : "-1");
        return getFormatted(wakeSeconds);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        String wakeCount = allObservations.containsKey(WAKE_COUNT) ? allObservations.get(WAKE_COUNT).value : "";
        // Html.fromHtml parses the resource's markup. The trimmed result is copied into a builder
        // so the wake count can be appended to it.
        StringBuilder builder = new StringBuilder(Html.fromHtml(
                AppContext.getContext().getResources().getString(R.string.obs_log_sleep_duration,
                        getWake(allObservations),
                        getSleepDurations(allObservations)
        ).trim()));
        // The wake count is added only when its observation exists and its value is not empty.
        if (!TextUtils.isEmpty(wakeCount)) {
            builder.append(" " + Html.fromHtml(
                    AppContext.getContext().getResources().getString(R.string.obs_log_sleep_duration_wake,
                            wakeCount
            )));
        }

        return new MeasurementLogData(MSMT_TYPE, builder.toString());
    }

}

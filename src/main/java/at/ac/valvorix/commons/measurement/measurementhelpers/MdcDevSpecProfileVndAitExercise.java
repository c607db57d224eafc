/*
 * Builds the log entry for an exercise measurement. isCompatible accepts a measurement only when
 * it carries the absolute-time observation. getMeasurementLogData compares the exercise-type
 * observation, ignoring case, with the wire-name array, which is loaded once when the class
 * initialises. The first matching index then picks the entry from the human-name array and the
 * drawable from MdcDevSpecProfileVndAitActivity, so both resource arrays and the drawable list
 * must keep the same order.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorSpecProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitExercise extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitExercise.class);

    public static final String MSMT_TYPE =
            VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_EXERCISE.name();

    private static final Collection<String> REQUIRED_OBS = Arrays.asList(
            ObservationCode.MDC_ATTR_TIME_ABS.toString()
    );

    /**
     * This is read from app resources during class initialisation, so AppContext must already hold
     * a context before this class is first used.
     */
    private static final String[] EXERCISE_TYPE_WIRE = AppContext.getContext().getResources().getStringArray(R.array.activity_wire);

    public static final String MDC_ATTR_VND_AIT_EXERCISE_TYPE = "MDC_ATTR_VND_AIT_EXERCISE_TYPE";
    public static final String MDC_ATTR_VND_AIT_DISTANCE = "MDC_ATTR_VND_AIT_DISTANCE";
    public static final String MDC_ATTR_TIME_ELAPSED = "MDC_ATTR_TIME_ELAPSED";
    public static final String MDC_HF_HR_AVG = "MDC_HF_HR_AVG";
    public static final String MDC_HF_HR_MAX = "MDC_HF_HR_MAX";
    public static final String MDC_HF_HR_MIN = "MDC_HF_HR_MIN";
    public static final String MDC_HF_ENERGY = "MDC_HF_ENERGY";
    public static final String MDC_ATTR_VND_AIT_EXERCISE_SAMPLES =
            "MDC_ATTR_VND_AIT_EXERCISE_SAMPLES";

    public static boolean isCompatible(Measurement msmt) {
        return msmt.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        LOG.debug("Exercise log data");
        StringBuilder builder = new StringBuilder();
        builder.append("Exercise data");
        // This stays -1 when there is no type observation or no wire name matches. In that case
        // nothing is appended after "Exercise data" and the drawable is null.
        int index = -1;

        Observation obsExerciseType = allObservations.get(MDC_ATTR_VND_AIT_EXERCISE_TYPE);
        if (obsExerciseType != null) {
            String[] names = AppContext.getContext().getResources().getStringArray(R.array.activity_human);

            // stop at the first wire name that matches the observed exercise type
            for (int i = 0; index < 0 && i < EXERCISE_TYPE_WIRE.length; i++) {
                if (EXERCISE_TYPE_WIRE[i].equalsIgnoreCase(obsExerciseType.value)) {
                    index = i;
                }
            }

            // For example, if the observed value matches the wire entry at index 2, names[2] is
            // appended and drawable 2 is used below.
            builder.append(index >= 0 ? names[index] : "");
        }

        return new MeasurementLogData(
                MSMT_TYPE,
                builder.toString(),
                index >= 0 ? MdcDevSpecProfileVndAitActivity.DEFAULT_ACT_TYPE_DRAWABLES.getDrawable(index) : null);
    }

}

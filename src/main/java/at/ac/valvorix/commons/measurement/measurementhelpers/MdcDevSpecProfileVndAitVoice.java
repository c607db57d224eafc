/*
 * Supports voice measurements. It looks up the recording's file name from the VOICE observation,
 * treats a measurement as compatible when it has a title, and shows that title as the log text.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import static app.nomenclature.VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_VOICE;
import static app.nomenclature.Dimension.MDC_DIM_DIMLESS;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_VOICE;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_VOICE_TITLE;

import at.ac.valvorix.commons.measurement.Measurement;

import app.nomenclature.Dimension;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class MdcDevSpecProfileVndAitVoice extends MeasurementHelper {

    public static final String MSMT_TYPE = MDC_DEV_SPEC_PROFILE_VND_AIT_VOICE.name();
    public  static final String VOICE = MDC_VND_AIT_VOICE.name();
    public  static final String VOICE_TITLE = MDC_VND_AIT_VOICE_TITLE.name();
    public  static final Dimension DEFAULT_UNIT = MDC_DIM_DIMLESS;
    /**
     * Only the title is required. A compatible measurement can lack VOICE, and getFileName then
     * returns null.
     */
    private static final Collection<String> REQUIRED_OBS = Arrays.asList(VOICE_TITLE);


    /**
     * Returns null when the map has no VOICE observation.
     */
    public static String getFileName(Map<String, Observation> observations) {
        Observation obs = observations.get(VOICE);
        if (obs != null) {
            return obs.value;
        }
        return null;
    }

    public static boolean isCompatible(Measurement m) {
        return m.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        // A missing title observation throws NullPointerException. A title whose value is null
        // shows as "null", because of the string concatenation below.
        String title = observations.get(MDC_VND_AIT_VOICE_TITLE.name()).value;
        return new MeasurementLogData(MSMT_TYPE, "" + title);
    }
}

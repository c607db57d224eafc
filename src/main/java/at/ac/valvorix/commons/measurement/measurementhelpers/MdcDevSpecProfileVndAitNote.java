/*
 * Builds the log entry for a note measurement. isCompatible requires the note observation.
 * getMeasurementLogData passes that note's value, together with all observations, to
 * MeasurementHelper.appendReferencingInfo and logs the result under the note profile type.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import at.ac.valvorix.commons.measurement.Measurement;
import app.nomenclature.Dimension;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorSpecProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitNote extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitNote.class);

    public static final String MSMT_TYPE =
            VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_NOTE.toString();

    public static final String NOTE =
            VendorAttribute.MDC_VND_AIT_NOTE.toString();

    public static final Dimension DEFAULT_UNIT = Dimension.MDC_DIM_DIMLESS;

    private static final Collection<String> REQUIRED_OBS = Arrays.asList(
            NOTE
    );

    public static boolean isCompatible(Measurement msmt) {
        return msmt.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        LOG.debug("Note - getLogData");
        // This assumes the note observation is present, which isCompatible checks; without it get
        // returns null and this line throws.
        final String note = MeasurementHelper.appendReferencingInfo(allObservations.get(NOTE).value, allObservations);

        return new MeasurementLogData(MSMT_TYPE, note);
    }

}

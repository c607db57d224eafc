/*
 * Gives measurements of the unknown vendor profile their log text, using the base class's literal
 * rendering of all observations under this profile's type name.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import static app.nomenclature.VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_UNKNOWN;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitUnknown extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitUnknown.class);

    public static final String MSMT_TYPE = MDC_DEV_SPEC_PROFILE_VND_AIT_UNKNOWN.name();

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        return super.getLiteralMeasurementLogData(MSMT_TYPE, observations);
    }
}

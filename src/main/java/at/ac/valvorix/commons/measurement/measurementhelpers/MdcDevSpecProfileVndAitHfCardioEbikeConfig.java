/*
 * Builds the log entry for an e-bike cardio configuration by formatting the program-id
 * observation's value into a string resource. The map must contain that observation: otherwise get
 * returns null and reading its value throws.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorSpecProfile;

import java.util.Map;

public class MdcDevSpecProfileVndAitHfCardioEbikeConfig extends MeasurementHelper {

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        String msmt = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_EBIKE_CONFIG.toString();
        String obslog = AppContext.getContext().getString(
                R.string.mdc_dev_spec_profile_vnd_ait_hf_cardio_ebike_config_obslog,
                allObservations.get(ObservationCode.MDC_HF_PROGRAM_ID.toString()).value);
        return new MeasurementLogData(msmt, obslog);
    }
}

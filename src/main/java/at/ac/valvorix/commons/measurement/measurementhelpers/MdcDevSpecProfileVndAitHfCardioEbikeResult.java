/*
 * Supplies the log entry for an e-bike cardio result as a fixed string resource, without reading
 * the observations. It also builds content URIs for measurements and observations served by a
 * provider under the given authority.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.net.Uri;

import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.nomenclature.VendorSpecProfile;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitHfCardioEbikeResult extends RemoteMeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitHfCardioEbikeResult.class);

    public static Uri getMeasurementContentUri(String authority) {
        return Uri.parse("content://" + authority + ".observation.provider/Measurement");
    }

    public static Uri getObservationContentUri(String authority) {
        return Uri.parse("content://" + authority + ".observation.provider/Observation");
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        String msmt = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_EBIKE_RESULT.toString();
        String obslog = AppContext.getContext().getString(
                R.string.mdc_dev_spec_profile_vnd_ait_hf_cardio_ebike_result
        );
        return new MeasurementLogData(msmt, obslog);
    }
}

/*
 * Produces the log entry for an ergometer cardio result and builds content URIs for measurements
 * and observations under a given provider authority. By default the text is a fixed string. When a
 * Borg scale observation is present, its value is truncated to an int and used to look up a string
 * resource by name. If that resource exists, its text is placed into the Borg scale template.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.Context;
import android.net.Uri;

import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorSpecProfile;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitHfCardioErgoResult extends RemoteMeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitHfCardioErgoResult.class);
    private static final String MSMT_TYPE =
            VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_ERGO_RESULT.toString();

    public static Uri getMeasurementContentUri(String authority) {
        return Uri.parse("content://" + authority + ".observation.provider/Measurement");
    }

    public static Uri getObservationContentUri(String authority) {
        return Uri.parse("content://" + authority + ".observation.provider/Observation");
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> allObservations) {
        Context context = AppContext.getContext();
        String obslog = context.getString(R.string.mdc_dev_spec_profile_vnd_ait_hf_cardio_ergo_result);
        Observation obsBorgScale = allObservations.get(VendorAttribute.MDC_VND_AIT_BORG_SCALE.toString());
        if (obsBorgScale != null) {
            // The value must parse as a double, or valueOf throws. For example, "13.7" truncates
            // to 13, so the looked-up name ends in "_13".
            String resourceIdName =
                    VendorAttribute.MDC_VND_AIT_BORG_SCALE.toString()
                    + "_"
                    + Double.valueOf(allObservations.get(VendorAttribute.MDC_VND_AIT_BORG_SCALE.toString()).value).intValue();
            final int resId = context.getResources().getIdentifier(resourceIdName, "string", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so an unknown scale value
            // keeps the default text.
            if (resId > 0) {
                obslog = context.getString(R.string.MDC_VND_AIT_BORG_SCALE, context.getString(resId));
            }
        }
        return new MeasurementLogData(MSMT_TYPE, obslog);
    }

}

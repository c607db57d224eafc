/*
 * Converts wellbeing ratings between a UI button id, the wire string stored as the observation
 * value, and a human label with an icon for the measurement log. There are two scales: a precise
 * one with seven levels and a standard one with three. Each scale is backed by wire, label and
 * icon resource arrays whose entries line up by index. getMsmtValue turns a button into a wire
 * string, isCompatible accepts a measurement that holds either observation, and
 * getMeasurementLogData maps a stored wire string back to a label and icon. The wire arrays load
 * when the class initializes, so AppContext must already hold a context by then.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorSpecProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitWellbeing extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitWellbeing.class);

    // WELL-BEING
    public static final String MSMT_TYPE_PRECISE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_WELLBEING_PRECISE.name();
    public static final String MSMT_TYPE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_WELLBEING.name();

    public static final String WELLBEING_PRECISE = VendorAttribute.MDC_VND_AIT_WELLBEING_PRECISE.name();
    public static final String WELLBEING = VendorAttribute.MDC_VND_AIT_WELLBEING.name();

    public static final Dimension DEFAULT_UNIT = Dimension.MDC_DIM_DIMLESS;

    /**
     * Position in this array is the rating level for both the button mapping and the log lookup,
     * so the human and icon arrays must list the levels in the same order.
     */
    public static final String[] DEFAULT_WELLBEING_PRECISE_TYPE_WIRE =
            AppContext.getContext().getResources().getStringArray(R.array.wellbeing_precise_wire);
    public static final String[] DEFAULT_WELLBEING_TYPE_WIRE =
            AppContext.getContext().getResources().getStringArray(R.array.wellbeing_wire);
    private static final Collection<String> REQUIRED_OBS_PRECISE = Arrays.asList(WELLBEING_PRECISE);
    private static final Collection<String> REQUIRED_OBS = Arrays.asList(WELLBEING);

    public String[] wellbeing_human;

    
    /**
     * Maps the seven precise buttons, best to worst, onto wire indexes 0 to 6. Any other id falls
     * through to the IllegalArgumentException.
     */
    private String getPreciseMsmtValue(int buttonRef) {
        switch (buttonRef) {
            case R.id.wellbeing_very_good:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[0];
            case R.id.wellbeing_good:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[1];
            case R.id.wellbeing_rather_good:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[2];
            case R.id.wellbeing_medium:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[3];
            case R.id.wellbeing_rather_bad:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[4];
            case R.id.wellbeing_bad:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[5];
            case R.id.wellbeing_very_bad:
                return DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[6];
        }

        throw new IllegalArgumentException("Couldn't understand the button " + buttonRef);
    }

    /**
     * Only the good, medium and bad buttons exist on this scale, at indexes 0 to 2. For example,
     * wellbeing_very_good throws here even though the precise scale accepts it.
     */
    private String getStdMsmtValue(int buttonRef) {
        switch (buttonRef) {
            case R.id.wellbeing_good:
                return DEFAULT_WELLBEING_TYPE_WIRE[0];
            case R.id.wellbeing_medium:
                return DEFAULT_WELLBEING_TYPE_WIRE[1];
            case R.id.wellbeing_bad:
                return DEFAULT_WELLBEING_TYPE_WIRE[2];
        }

        throw new IllegalArgumentException("Couldn't understand the button " + buttonRef);
    }


    /**
     * True when the measurement holds every code of either required set, and each set contains
     * just one code.
     */
    public static boolean isCompatible(Measurement msmt) {
        return msmt.containsAllObservation(REQUIRED_OBS_PRECISE) || msmt.containsAllObservation(REQUIRED_OBS);
    }


    @Override
    public MeasurementHelper.MeasurementLogData getMeasurementLogData(Map<String, Observation> profileLog) {
        int wellbeingIdx = -1;
        // The precise key takes priority: a log that holds the precise entry is read on the
        // precise scale whether or not the standard entry is also present.
        boolean isPrecise = profileLog.containsKey(MdcDevSpecProfileVndAitWellbeing.WELLBEING_PRECISE);

        String wellbeing = "";
        // A missing entry makes get return null, and the dereference then throws. The catch only
        // logs, leaving wellbeing empty for the lookup below.
        try {
            if (isPrecise) {
                wellbeing = profileLog.get(MdcDevSpecProfileVndAitWellbeing.WELLBEING_PRECISE).value.trim();
            } else {
                wellbeing = profileLog.get(MdcDevSpecProfileVndAitWellbeing.WELLBEING).value.trim();
            }
        } catch (Exception e) {
            LOG.error("Invalid Wellbeing w/ no WELLBEING or WELLBEING_PRECISE entry in database");
        }

        String humanWellbeing = "";
        Drawable drawable = null;

        MeasurementHelper.MeasurementLogData logData;


        if (isPrecise) {

            LOG.debug("The wellbeing is a precise one");

            // The trimmed value is compared ignoring case, and the loop stops at the first
            // matching wire entry.
            for (int i = 0; wellbeingIdx < 0 && i < DEFAULT_WELLBEING_PRECISE_TYPE_WIRE.length; i++) {
                if (DEFAULT_WELLBEING_PRECISE_TYPE_WIRE[i].equalsIgnoreCase(wellbeing)) {
                    wellbeingIdx = i;
                }
            }

            String[] wellbeingArray =
                    AppContext.getContext().getResources().getStringArray(R.array.wellbeing_precise_human);
            TypedArray wellbeingIdArray =
                    AppContext.getContext().getResources().obtainTypedArray(R.array.wellbeing_precise_icons);

            // The wire index found above is reused for the label and icon arrays, which is why all
            // three resources must share one order.
            if (wellbeingIdx >= 0) {
                humanWellbeing = wellbeingIdx >= 0 && wellbeingIdx <= wellbeingArray.length ?
                        wellbeingArray[wellbeingIdx] : humanWellbeing;
                drawable = wellbeingIdx >= 0 && wellbeingIdx <= wellbeingIdArray.length() ?
                        wellbeingIdArray.getDrawable(wellbeingIdx) : drawable;

                logData = new MeasurementHelper.MeasurementLogData(MSMT_TYPE_PRECISE, humanWellbeing, drawable);

                // The TypedArray is recycled only after getDrawable has run, and the no-match path
                // recycles it as well.
                wellbeingIdArray.recycle();

            } else {
                // An unrecognized value still yields log data with this scale's type, an empty
                // label and no icon, rather than null.
                LOG.warn(String.format("Couldn't understand '%s' while resolving wellbeing in observation log.",
                        wellbeing));
                logData = new MeasurementHelper.MeasurementLogData(MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE_PRECISE, "", null);
                wellbeingIdArray.recycle();
            }
        } else {

            LOG.debug("The wellbeing is not a precise one");

            for (int i = 0; wellbeingIdx < 0 && i < DEFAULT_WELLBEING_TYPE_WIRE.length; i++) {
                if (DEFAULT_WELLBEING_TYPE_WIRE[i].equalsIgnoreCase(wellbeing)) {
                    wellbeingIdx = i;
                }
            }

            String[] wellbeingArray =
                    AppContext.getContext().getResources().getStringArray(R.array.wellbeing_human);
            TypedArray wellbeingIdArray =
                    AppContext.getContext().getResources().obtainTypedArray(R.array.wellbeing_icons);

            if (wellbeingIdx >= 0) {
                humanWellbeing = wellbeingIdx >= 0 && wellbeingIdx <= wellbeingArray.length ?
                        wellbeingArray[wellbeingIdx] : humanWellbeing;
                drawable = wellbeingIdx >= 0 && wellbeingIdx <= wellbeingIdArray.length() ?
                        wellbeingIdArray.getDrawable(wellbeingIdx) : drawable;

                logData = new MeasurementHelper.MeasurementLogData(MSMT_TYPE, humanWellbeing, drawable);

                wellbeingIdArray.recycle();
            } else {
                LOG.warn(String.format("Couldn't understand '%s' while resolving wellbeing in observation log.",
                        wellbeing));
                logData = new MeasurementHelper.MeasurementLogData(MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE, "", null);
                wellbeingIdArray.recycle();
            }
        }

        return logData;
    }

    /**
     * Dispatches on the scale. An id unknown to that scale propagates IllegalArgumentException
     * from the helper, so a null value is never returned.
     */
    public String getMsmtValue(int buttonRef, boolean isPrecise) {

        String value = null;
        if (isPrecise) {
            value = getPreciseMsmtValue(buttonRef);
        } else {
            value = getStdMsmtValue(buttonRef);
        }
        return value;
    }

}

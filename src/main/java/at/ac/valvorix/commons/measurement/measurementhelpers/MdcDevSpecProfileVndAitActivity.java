/*
 * Turns an activity measurement's observations into a log entry made of a display line and an
 * icon. The type and intensity observations hold wire codes, which are matched case-insensitively
 * against wire-code string arrays. The matching index then picks the readable label and the icon
 * from parallel resource arrays, so those arrays must list their entries in the same order. The
 * resource arrays are loaded once, into static fields, when the class is initialised.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.res.TypedArray;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorSpecProfile;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class MdcDevSpecProfileVndAitActivity extends MeasurementHelper {

	public final static String MSMT_TYPE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_ACTIVITY.name();
	public final static String TYPE = VendorAttribute.MDC_VND_AIT_ACTIVITY_TYPE.name();
	public final static String INTENSITY = VendorAttribute.MDC_VND_AIT_ACTIVITY_INTENSITY.name();
	public final static String DURATION = VendorAttribute.MDC_VND_AIT_ACTIVITY_DURATION.name();
	public final static Dimension DEFAULT_UNIT_DURATION = Dimension.MDC_DIM_MIN;
	public final static Dimension DEFAULT_UNIT_INTENSITY = Dimension.MDC_DIM_DIMLESS;
	public final static Dimension DEFAULT_UNIT_TYPE = DEFAULT_UNIT_INTENSITY;

	/**
	 * Loaded through AppContext at class initialisation, so the context must already be set before
	 * this class is first referenced.
	 */
	public static final String[] DEFAULT_ACT_TYPE_WIRE = AppContext.getContext().getResources().getStringArray(R.array.activity_wire);

	public static TypedArray DEFAULT_ACT_TYPE_DRAWABLES = AppContext.getContext().getResources().obtainTypedArray(R.array.activity_icons);


	public static final String[] DEFAULT_ACT_INTENSITY_WIRE = AppContext.getContext().getResources().getStringArray(R.array.intensity_wire);
	public static final TypedArray DEFAULT_ACT_INTENSITY_DRAWABLES = AppContext.getContext().getResources().obtainTypedArray(R.array.intensity_icons);

	/**
	 * Only the type observation is required for compatibility; intensity and duration are
	 * optional.
	 */
	private static final Collection<String> REQUIRED_OBS = Arrays.asList(new String[]{ TYPE });

	public static boolean isCompatible(Measurement msmt) {
		return msmt.containsAllObservation(REQUIRED_OBS);
	}


	@Override
	public MeasurementLogData getMeasurementLogData(Map<String, Observation> obsMap) {
		String[] types = AppContext.getContext().getResources().getStringArray(R.array.activity_human);
		String[] intensities = AppContext.getContext().getResources().getStringArray(R.array.intensity_human);
		StringBuilder builder = new StringBuilder();
		int typeIndex = -1;
		int intensityIndex = -1;
		if (obsMap.get(TYPE) != null) {
			String typeWire = obsMap.get(TYPE).value;
			// The typeIndex < 0 condition stops the loop at the first match. For example, a wire
			// value equal to entry 3 of activity_wire selects label 3 of activity_human and icon 3
			// of activity_icons.
			for (int i = 0; typeIndex < 0 && i < DEFAULT_ACT_TYPE_WIRE.length ; i++) {
				if (DEFAULT_ACT_TYPE_WIRE[i].equalsIgnoreCase(typeWire)) {
					typeIndex = i;
				}
			}
			// An unmatched type adds nothing to the line, and typeIndex stays -1, so the icon
			// below is null.
			builder.append(typeIndex >= 0 ? types[typeIndex] : "");

		}

		if (obsMap.get(INTENSITY) != null) {
			String intensityWire = obsMap.get(INTENSITY).value;
			for (int i = 0; intensityIndex < 0 && i < DEFAULT_ACT_INTENSITY_WIRE.length ; i++) {
				if (DEFAULT_ACT_INTENSITY_WIRE[i].equalsIgnoreCase(intensityWire)) {
					intensityIndex = i;
				}
			}
			// The separator is added only together with a matched intensity, so the line starts
			// with ", " when the type is missing or unmatched.
			builder.append(intensityIndex >= 0 ? ", " + intensities[intensityIndex] : "");
		}

		if (obsMap.containsKey(DURATION)) {
			String duration = obsMap.get(DURATION).value;
			builder.append("\n");
			builder.append(duration);
			// Enum.valueOf throws IllegalArgumentException if the stored unit is not a Dimension
			// name.
			builder.append(Dimension.valueOf(obsMap.get(DURATION).unit).getLabel());
		}
		return new MeasurementLogData(MSMT_TYPE, builder.toString(), typeIndex >= 0 ? DEFAULT_ACT_TYPE_DRAWABLES.getDrawable(typeIndex) : null);

	}
}

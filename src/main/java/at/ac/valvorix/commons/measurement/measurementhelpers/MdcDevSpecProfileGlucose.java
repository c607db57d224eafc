/*
 * Turns glucose readings from four sources into Measurement objects keyed by nomenclature code
 * strings. The sources are reports from an X73 agent, gathered by an incremental builder; a parsed
 * glucose measurement characteristic with its optional context; plain values; and packed records
 * on legacy NFC tag payloads. The reverse path turns a stored observation map into a localized log
 * line and drawables, and LogViewHolder puts these into one log row. getGlucoseValue is the shared
 * lookup that finds the glucose entry among the observation keys. The builder expects addAttribute
 * calls until isComplete, then build; the view holder expects setView, then bindDetails, then
 * bindEntries.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.ac.valvorix.blereader.ble.gatt.C_00002a18_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a34_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.openhealth.ProductionSpecDeviceInfo;
import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.LogEntries;
import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.LogTitle;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.nomenclature.DeviceProfile;
import app.nomenclature.Dimension;
import app.nomenclature.GlucoseContext;
import app.nomenclature.NotProvidedValue;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;
import app.sync.model.SyncContract.SourceType;
import app.nfc.legacy.LegacyRecords;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

import es.dalvitor.openhealth.android.aidl.types.IAttribute;
import es.dalvitor.openhealth.android.aidl.types.IHANDLE;
import es.dalvitor.openhealth.android.aidl.types.IOID_Type;
import es.dalvitor.openhealth.android.aidl.types.ITYPE;
import es.dalvitor.openhealth.android.aidl.types.measures.IDateMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IIntMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IValueMeasure;

import ieee_11073.part_20601.asn1.ProductionSpec;
import ieee_11073.part_20601.phd.dim.IMDS_Handler;
import ieee_11073.part_20601.phd.dim.MDS;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileGlucose extends MeasurementHelper {
	private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileGlucose.class);
	
	public static final String MSMT_TYPE;
	/**
	 * Drawable key used in place of the meal icon when the reading is a control-solution value, so
	 * control readings show their own icon.
	 */
	private static final String TYPE_DRAWABLE_CONTROL_REPLACEMENT;
	
	public static final String CTX_MEAL;
	public static final String CTX_HEALTH;
	public static final String CTX_SAMPLELOCATION;
	public static final String CTX_TESTER;
	public static final String CTX_HBA1C;
	/**
	 * Every code that counts as a glucose concentration; getGlucoseValue keeps only observation
	 * keys that appear in this list.
	 */
	public static final List<String> GLUCOSE_TYPES;
	
	public static final List<String> SELECTABLE_TYPES;
	public static final List<String> SELECTABLE_MEAL;
	public static final List<String> SELECTABLE_HEALTH;
	
	static {
		TYPE_DRAWABLE_CONTROL_REPLACEMENT = "MDC_DEV_SPEC_PROFILE_GLUCOSE_CONTROL";
		MSMT_TYPE = DeviceProfile.MDC_DEV_SPEC_PROFILE_GLUCOSE.toString();
		CTX_MEAL = ObservationCode.MDC_CTXT_GLU_MEAL.toString();
		CTX_HEALTH = ObservationCode.MDC_CTXT_GLU_HEALTH.toString();
		CTX_SAMPLELOCATION = ObservationCode.MDC_CTXT_GLU_SAMPLELOCATION.toString();
		CTX_TESTER = ObservationCode.MDC_CTXT_GLU_TESTER.toString();
		CTX_HBA1C = ObservationCode.MDC_CONC_HBA1C.toString();
		GLUCOSE_TYPES = Collections.unmodifiableList(Arrays.asList(ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.toString(),
																	  ObservationCode.MDC_CONC_GLU_GEN.toString(),

																	  ObservationCode.MDC_CONC_GLU_CAPILLARY_PLASMA.toString(),

																	  ObservationCode.MDC_CONC_GLU_VENOUS_WHOLEBLOOD.toString(),
																	  ObservationCode.MDC_CONC_GLU_VENOUS_PLASMA.toString(),

																	  ObservationCode.MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD.toString(),
																	  ObservationCode.MDC_CONC_GLU_ARTERIAL_PLASMA.toString(),

																	  ObservationCode.MDC_CONC_GLU_CONTROL.toString(),

																	  ObservationCode.MDC_CONC_GLU_ISF.toString(),

																	  ObservationCode.MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD.toString(),
																	  ObservationCode.MDC_CONC_GLU_UNDETERMINED_PLASMA.toString()));
		SELECTABLE_TYPES = Collections.unmodifiableList(Arrays.asList(ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.toString(),
																	  ObservationCode.MDC_CONC_GLU_CONTROL.toString()));
		// The positions in SELECTABLE_MEAL and SELECTABLE_HEALTH must match the localized string
		// arrays mdc_ctxt_glu_meal and mdc_ctxt_glu_health. getMeasurementLogData uses the index
		// of a stored context code as the array index, so reordering either side shows the wrong
		// label. For example, the fasting code sits at index 3 and selects vals[3].
		SELECTABLE_MEAL = Collections.unmodifiableList(Arrays.asList(NotProvidedValue.NOT_PROVIDED.toString(),
																	 GlucoseContext.MDC_CTXT_GLU_MEAL_PREPRANDIAL.toString(),
																	 GlucoseContext.MDC_CTXT_GLU_MEAL_POSTPRANDIAL.toString(),
																	 GlucoseContext.MDC_CTXT_GLU_MEAL_FASTING.toString()));
		SELECTABLE_HEALTH = Collections.unmodifiableList(Arrays.asList(NotProvidedValue.NOT_PROVIDED.toString(),
																	   GlucoseContext.MDC_CTXT_GLU_HEALTH_NONE.toString(),
																	   GlucoseContext.MDC_CTXT_GLU_HEALTH_MINOR.toString(),
																	   GlucoseContext.MDC_CTXT_GLU_HEALTH_MAJOR.toString(),
																	   GlucoseContext.MDC_CTXT_GLU_HEALTH_STRESS.toString()));
	}
	
	/**
	 * Key and unit used when no type or unit is supplied: plain values, legacy tag records, and
	 * the builder's fallback when the unit code cannot be resolved.
	 */
	public static final String GLUCOSE_DEFAULT = ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.name();
	public static final Dimension GLUCOSE_UNIT_DEFAULT = Dimension.MDC_DIM_MILLI_G_PER_DL;
	
	public MdcDevSpecProfileGlucose() {}
	
	/**
	 * Builds the log text as newline-separated parts: the glucose value with its unit label, the
	 * localized health context, HbA1c as "label:value unit", and the localized meal context. The
	 * meal code also picks the secondary icon. A control reading takes the control drawable
	 * instead and gets no meal icon.
	 */
	@Override
	public MeasurementLogData getMeasurementLogData(Map<String, Observation> measurement) {
		final Context ctx = AppContext.getContext();
		
		final String measurementType = MSMT_TYPE;
		StringBuilder log = new StringBuilder();
		// A null result means no glucose-type key is present, so the value line is left out and
		// control stays false.
		final GlucoseValue glucose = getGlucoseValue(measurement);
		String mealTypeForIcon = null;
		boolean control = false;
		
		if (glucose != null) {
			Observation glucoseValue = measurement.get(glucose.type);
			control = ObservationCode.MDC_CONC_GLU_CONTROL.toString().equals(glucose.type);
			LOG.debug("Glucose value: "+glucoseValue);
			// A NOT_PROVIDED placeholder is skipped, so the text starts with whichever context
			// part comes next.
			if (glucoseValue != null && !NotProvidedValue.NOT_PROVIDED.name().equals(glucoseValue.value)) {
				log.append(glucoseValue.value);
				log.append(" ");
				log.append(Dimension.valueOf(glucoseValue.unit).getLabel());
			}
		}
		
		if (measurement.containsKey(CTX_HEALTH)) {
			String localizedHealthCtx;
			
			try {
				final String[] vals = ctx.getResources().getStringArray(R.array.mdc_ctxt_glu_health);
				// A code missing from SELECTABLE_HEALTH gives index -1, which makes the array
				// access throw. The catch turns any such failure into "?" rather than failing the
				// whole row.
				localizedHealthCtx = vals[SELECTABLE_HEALTH.indexOf(measurement.get(CTX_HEALTH).value)];
			} catch (Exception ex) {
				LOG.warn("Couldn't understand glucose ctxt health entry: "+measurement.get(CTX_HEALTH).value);
				localizedHealthCtx = "?";
			}
			append(log, localizedHealthCtx, null);
		}
		
		if (measurement.containsKey(CTX_HBA1C)) {
			append(log, measurement.get(CTX_HBA1C), ctx.getResources().getString(R.string.label_hbA1c));
		}
		
		// The raw meal code is kept for the icon even if its localized label below cannot be
		// found. In that case the icon still shows and only the text part is dropped.
		if (measurement.containsKey(CTX_MEAL)) {
			final String meal = measurement.get(CTX_MEAL).value;
			mealTypeForIcon = meal;
			
			try {
				final String local_meal;
				final String[] vals = ctx.getResources().getStringArray(R.array.mdc_ctxt_glu_meal);
				local_meal = vals[SELECTABLE_MEAL.indexOf(meal)];

				append(log, local_meal, null);
			} catch (Exception ex) {
				LOG.warn("Couldn't understand glucose ctxt meal entry: "+meal);
			}
		}
		
		// Each append begins with "\n", so trim removes the leading newline when there is no
		// glucose value. For example, "\nlabel:6.5 %" becomes "label:6.5 %".
		final CharSequence logString = appendReferencingInfo(log.toString().trim(), measurement);
		
		if (control) {
			return new MeasurementLogData(measurementType, logString, getTypeDrawable(TYPE_DRAWABLE_CONTROL_REPLACEMENT));
		} else {
			return new MeasurementLogData(measurementType, logString, null,
					mealTypeForIcon != null ? getTypeDrawable(mealTypeForIcon.toString().toLowerCase(Locale.US)) : null);
		}
	}
	
	/**
	 * Appends "\ncontext:value unit", or "\nvalue unit" when context is null. The unit label is
	 * looked up first as a standard Dimension, then as a VendorDimension.
	 */
	private static void append(StringBuilder str, Observation val, String context) {
		str.append("\n");
		if (context != null) {
			str.append(context);
			str.append(":");
		}
		str.append(val.value);
		str.append(" ");
		// Dimension.valueOf throws IllegalArgumentException for names outside that enum, which is
		// the signal to try the vendor-specific units.
		try {
			str.append(Dimension.valueOf(val.unit).getLabel());
		} catch (IllegalArgumentException ex) {
			str.append(VendorDimension.valueOf(val.unit).getLabel());
		}
	}
	
	/**
	 * Same layout as the Observation variant, but the value is already display text, so no unit is
	 * added.
	 */
	private static void append(StringBuilder str, String val, String context) {
		str.append("\n");
		if (context != null) {
			str.append(context);
			str.append(":");
		}
		str.append(val);
	}

	/**
	 * Intersects the observation keys with GLUCOSE_TYPES and returns the code and value found, or
	 * null when none match.
	 */
	public static GlucoseValue getGlucoseValue(Map<String, Observation> measurement) {
		GlucoseValue glucose = null;
		Set<String> nestedSpecializations = new HashSet<String>(measurement.keySet());
		nestedSpecializations.retainAll(GLUCOSE_TYPES);
		// If several glucose codes are present, the one seen last wins. HashSet iteration order is
		// unspecified, so which one that is cannot be predicted.
		for (String hit : nestedSpecializations) {
			String val = measurement.get(hit).value;
			if(glucose != null) {
				LOG.warn("Found multiple matching glucose values in the observations - replace existing one");
			}
			glucose = new GlucoseValue(val, hit);
			LOG.debug("We've found a glucose value: "+glucose);
		}
		return glucose;
	}
	
	/**
	 * Bundle counterpart of the map lookup, used on raw value bundles before a Measurement exists.
	 * It has the same last-one-wins behaviour on several matches.
	 */
	public static GlucoseValue getGlucoseValue(Bundle observations) {
		Set<String> nestedSpecializations = new HashSet<String>(observations.keySet());
		nestedSpecializations.retainAll(GLUCOSE_TYPES);
		GlucoseValue glucose = null;
		for (String hit : nestedSpecializations) {
			String val = observations.getString(hit);
			if(glucose != null) {
				LOG.warn("Found multiple matching glucose values in the observations - replace existing one");
			}
			glucose = new GlucoseValue(val, hit);
			LOG.debug("We've found a glucose value: "+glucose);
		}
		return glucose;
	}
	
	/**
	 * Accepts a measurement as glucose when it holds any glucose-type observation or any of the
	 * five glucose context or HbA1c codes, even with no glucose value at all.
	 */
	public static boolean isCompatible(Measurement measurement) {
		GlucoseValue glucose = getGlucoseValue(measurement.getObservations());
		LOG.debug("Found compatible value in measurement: "+glucose);
		return glucose != null || measurement.containsObservation(CTX_HBA1C)
				|| measurement.containsObservation(CTX_HEALTH) || measurement.containsObservation(CTX_MEAL)
				|| measurement.containsObservation(CTX_SAMPLELOCATION) || measurement.containsObservation(CTX_TESTER);
	}
	
	public static final class GlucoseValue {
		public final String value;
		public final String type;
		
		/**
		 * Private, so instances only come from the getGlucoseValue lookups above.
		 */
		private GlucoseValue(String value, String type) {
			super();
			this.value = value;
			this.type = type;
		}
		
		@Override
		public String toString() {
			return type+" = "+value;
		}
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new LogViewHolder();
	}
	
	/**
	 * Holds one log row's views and the values computed for it. Computing (bindDetails) is kept
	 * separate from pushing into views (bindEntries), so the second step reuses what the first
	 * stored in the fields.
	 */
	public static class LogViewHolder implements ViewHolder {
		LogTitle entry;
		
		// view elements
		TextView dateTimeView;
		ImageView syncIcon;
		TextView entryView;
		ImageView iconView;
		ImageView mealIcon;
		
		// display values
		private Drawable typeDrawable;
		private Drawable mealDrawable;
		private CharSequence logText;
		
		/**
		 * Must run before any other method that touches the views, because they are only looked up
		 * here.
		 */
		@Override
		public void setView(View view) {
			dateTimeView = (TextView) view.findViewById(R.id.obs_log_date_time);
			syncIcon = (ImageView) view.findViewById(R.id.obs_log_sync);
			entryView = (TextView) view.findViewById(R.id.obs_log_entry);
			iconView = (ImageView) view.findViewById(R.id.obs_log_icon);
			mealIcon = (ImageView) view.findViewById(R.id.obs_log_meal);
		}
		
		@Override
		public void setTitle(LogTitle title) {
			entry = title;
		}
		
		@Override
		public LogTitle getTitle() {
			return entry;
		}
		
		@Override
		public void setSummary(String summary) {
			dateTimeView.setText(summary);
		}
		
		@Override
		public void setIcon(Drawable icon) {
			syncIcon.setImageDrawable(icon);
		}

		/**
		 * Delegates to the helper registered for the entry's own measurement type, so this holder
		 * can show rows produced by other helpers. When that helper returns no icon, the type
		 * drawable is looked up from the reported type instead.
		 */
		@Override
		public void bindDetails(LogEntries entry, Map<String, Observation> measurement) {
			MeasurementHelper helper = forType(entry.getMsmtType());
			
			MeasurementLogData logData = helper.getMeasurementLogData(measurement);
			Drawable icon = logData.icon;
			if (icon != null) {
				typeDrawable = icon;
			} else {
				typeDrawable = getTypeDrawable(logData.type);
			}
			logText = logData.text;
			mealDrawable = logData.secondaryIcon;
		}
		
		/**
		 * Shows what the last bindDetails call computed. If bindDetails has not run for this
		 * entry, the fields still hold earlier values or null.
		 */
		@Override
		public void bindEntries(LogEntries entry, Map<String, Observation> measurement) {
			iconView.setImageDrawable(typeDrawable);
			mealIcon.setImageDrawable(mealDrawable);
			entryView.setText(logText);
			// Only DISCARD entries are struck through. The else branch clears the flag, so a
			// strike-through left on this view by an earlier discarded entry does not carry over.
			if (SyncContract.ReviewAction.DISCARD.equals(entry.getValidity())) {
				entryView.setPaintFlags(entryView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				entryView.setPaintFlags(entryView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG); // remove strike through flag
			}
			setIconRes(View.VISIBLE);
		}
		
		/**
		 * The meal icon's visibility changes only when a meal drawable exists; otherwise it keeps
		 * whatever state it had before.
		 */
		@Override
		public void setIconRes(int visibility) {
			iconView.setVisibility(visibility);
			entryView.setVisibility(visibility);
			if (mealDrawable != null) {
				mealIcon.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * Collects one X73 measurement across several attribute reports into four parallel Bundles
	 * (value, source, unit, device id) that share one key per observation. It counts the handles
	 * still expected before the measurement is complete.
	 */
	public static final class MeasurementBuilder implements MeasurementHelper.MeasurementBuilder {
		final Bundle values = new Bundle();
		final Bundle sources = new Bundle();
		final Bundle units = new Bundle();
		final Bundle deviceIds = new Bundle();
		private final Set<Measurement> measurements = new HashSet<Measurement>();
		/**
		 * Fixed US symbols and up to two decimals, so 5.5678 is stored as "5.57" and 120.0 as
		 * "120", whatever the device locale.
		 */
		private final DecimalFormat formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		private final Agent session;
		private final com.draratro.nfc.NfcDevice device;
		private final int deviceId;
		private final List<Integer> allHandlers;
		private final List<Integer> pendingHandlers;
		
		/**
		 * Reads the device identity and every numeric and enumeration handle from the agent's MDS
		 * once. These stay the same for each measurement built from this agent.
		 */
		private MeasurementBuilder(Agent session) {
			this.session = session;
			IMDS_Handler mds = session.mdsHandler;
			LOG.debug("mdsHandler: "+mds);
			MDS mds2 = mds.getMDS();
			LOG.debug("MDS: "+mds2);
			// production specification attribute of the MDS
			device = ProductionSpecDeviceInfo.create((ProductionSpec) session.mdsHandler.getMDS().getAttribute(2349).getAttributeType());
			deviceId = getDeviceId(device);
			LOG.debug("Numeric handlers in MDS:");
			for (Integer integer : session.mdsHandler.getMDS().getNumericHandlers()) {
				LOG.debug("Numeric handler: "+integer);
			}
			for (Integer integer : session.mdsHandler.getMDS().getEnumerationHandlers()) {
				LOG.debug("Enumeration handler: "+integer);
			}
			
			// a measurement is complete once all numeric and enumeration handlers have reported
			List<Integer> allHandlers = new ArrayList<Integer>();
			allHandlers.addAll(session.mdsHandler.getMDS().getNumericHandlers());
			allHandlers.addAll(session.mdsHandler.getMDS().getEnumerationHandlers());
			
			// The complete handle list is kept unmodifiable so reset can restore pendingHandlers
			// from it after each build.
			this.allHandlers = Collections.unmodifiableList(allHandlers);
			
			// Working copy that addAttribute shrinks as handles report; isComplete is true once it
			// is empty.
			pendingHandlers = new ArrayList<Integer>(this.allHandlers);
			LOG.debug("Expecting the reporter to report on all these handlers: "+pendingHandlers);
		}
		
		/**
		 * Pulls the unit code, observation type code and reporting handle out of one report's
		 * attributes, then stores its measures under the type's nomenclature key. Returns the
		 * builder for chaining.
		 */
		@Override
		public MeasurementHelper.MeasurementBuilder addAttribute(Attribute scanReportInfoVar) {
			List<IMeasure> measures = scanReportInfoVar.getMeasures();
			List<IAttribute> attributes = scanReportInfoVar.getAttributes();
			LOG.debug("Measures: "+measures+" size: "+measures.size());
			
			// Stay -1 when no matching attribute is present. A type of -1 falls to the default
			// warning, and a unit of -1 makes the unit lookup fail, which leads to the mg/dL
			// default.
			int type = -1;
			int unitType = -1;
			for (IAttribute attribute : attributes) {
				LOG.debug("Attribute: "+attribute);
				LOG.debug("Attribute ID: "+attribute.getAttrId());
				LOG.debug("Attribute ID String: "+attribute.getAttrIdStr());
				LOG.debug("Attribute: "+attribute.getAttr().getClass());
				if (attribute.getAttr() instanceof IOID_Type) {
					IOID_Type ioid = (IOID_Type) attribute.getAttr();
					LOG.debug("IOID.getType : "+ioid.getType());
					unitType = ioid.getType();
				} else if (attribute.getAttr() instanceof ITYPE) {
					ITYPE itype = (ITYPE) attribute.getAttr();
					LOG.debug("type.getCode: "+itype.getCode().getType());
					type = itype.getCode().getType();
				} else if (attribute.getAttr() instanceof IHANDLE) {
					IHANDLE i = (IHANDLE) attribute.getAttr();
					LOG.debug("handle: "+i);
					// Integer.valueOf makes this remove the handle value via remove(Object); a
					// plain int would call remove(int) and delete by position instead.
					pendingHandlers.remove(Integer.valueOf(i.getHandle()));
				}
			}
			
			switch (type) {
			// glucose concentration codes
			case 28948:
			case 29112:
			case 29116:
			case 29120:
			case 29124:
			case 29128:
			case 29132:
			case 29136:
			case 29140:
				final String bundleKey = getNomenclatureFromCode(type); 
				LOG.debug("Handling Glucose entry of type "+bundleKey);
				// Starts at the default so a missing or unknown unit code still stores the
				// reading, labelled mg/dL.
				Dimension unit = GLUCOSE_UNIT_DEFAULT;
				try {
					unit = Dimension.valueOf(getNomenclatureFromCode(unitType));
				} catch (Exception ex) {
					LOG.debug("Couldn't get the unit for the glucose measurement - assuming: "+unit);
				}
				addNumericMeasures(measures, unit, bundleKey);
				break;
			// meal and sample location context
			case 29236:
			case 29256:
				LOG.debug("Handling MDC_CTXT_GLU_MEAL/MDC_CTXT_GLU_SAMPLELOCATION");
				addEnumMeasures(getNomenclatureFromCode(type), measures);
				
				break;
			default:
				LOG.warn("Unknown type in Measurement reporter: "+type);
			}
			return this;
		}
		
		/**
		 * Stores each simple-OID enumeration measure as its nomenclature name with a dimensionless
		 * unit. A later measure under the same key overwrites an earlier one.
		 */
		private void addEnumMeasures(String typeKey, List<IMeasure> measures) {
			if (measures != null) {
				for (IMeasure measure : measures) {
					switch (measure.getMeasureType()) {
					case 2633: // MDC_ATTR_ENUM_OBS_VAL_SIMP_OID
						LOG.trace("We've got MDC_ATTR_ENUM_OBS_VAL_SIMP_OID");
						IIntMeasure m = (IIntMeasure)measure;
						// All four bundles are written under the same key so they stay parallel;
						// build passes them together to Measurement.create.
						values.putString(typeKey, getNomenclatureFromCode(m.getIntType()));
						sources.putString(typeKey, SourceType.NFC.name());
						units.putString(typeKey, Dimension.MDC_DIM_DIMLESS.name());
						deviceIds.putInt(typeKey, deviceId);
						break;
					default:
						LOG.debug("Unhandled msmt type while handling OID "+measure.getMeasureType());
					}
				}
			}
		}

		/**
		 * Stores the timestamp and numeric value measures of one glucose report. An empty type key
		 * drops the whole report, since the value would have no key to live under.
		 */
		private void addNumericMeasures(List<IMeasure> msmts, Dimension unit, String typeKey) {
			if (TextUtils.isEmpty(typeKey) ) {
				LOG.warn("Didn't get a valid type for the glucose reading - ignoring");
				return;
			}
			if (msmts != null) {
				for (IMeasure measure : msmts) {
					final int measureType = measure.getMeasureType();
					switch (measureType) {
					case 2448: // time stamp
						Time time = new Time();
						time.set(((IDateMeasure)measure).getTimeStamp().getTime());
						// The timestamp goes under the fixed time key rather than typeKey, so it
						// is shared by the whole measurement. format3339(false) includes the time
						// of day, not just the date.
						values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), time.format3339(false));
						sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SourceType.NFC.name());
						units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
						deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), deviceId);
						break;
					case 2636: // actual numeric value
						double val = ((IValueMeasure)measure).getFloatType();
						// The float is stored as formatted text in the value bundle, while the
						// Dimension name goes to the unit bundle.
						values.putString(typeKey, formatter.format(val));
						sources.putString(typeKey, SourceType.NFC.name());
						units.putString(typeKey, unit.name());
						deviceIds.putInt(typeKey, deviceId);
						break;
					default:
						LOG.error("Unknown measure type while handling glucose: "+measure.getMeasureType());
					}
				}
			}
		}
		
		/**
		 * The measurement id is a digest of device id, glucose value and timestamp text, so the
		 * same reading from the same device gets the same id. A glucose-type entry must have been
		 * added first, because its value is read without a null check.
		 */
		@Override
		public Measurement build() {
			LOG.debug("Building measurement");
			String exampleVal = getGlucoseValue(values).value;
			Measurement msmt = Measurement.create(
					IdGenerator.digest(device.getDeviceId(), exampleVal, values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())),
					values, sources, units, deviceIds, MSMT_TYPE);
			LOG.debug("Measurement: "+msmt);
			measurements.add(msmt);
			// Clears the bundles and restores the expected handles so the same builder can collect
			// the next measurement from this agent.
			reset();
			return msmt;
		}
		
		/**
		 * Refills pendingHandlers from allHandlers instead of replacing the list, because the
		 * field is final.
		 */
		private void reset() {
			values.clear();
			sources.clear();
			units.clear();
			deviceIds.clear();
			pendingHandlers.clear();
			pendingHandlers.addAll(allHandlers);
		}

		/**
		 * For example, with numeric handles 1 and 2 and enumeration handle 3, reports carrying
		 * handles 1 and 3 leave [2] pending, so this returns false.
		 */
		@Override
		public boolean isComplete() {
			return pendingHandlers.isEmpty();
		}
	}
	
	/**
	 * Creates a measurement from a glucose measurement characteristic (0x2A18) and its optional context
	 * @param device the reading device
	 * @param glucoseMeasurement the parsed glucose measurement
	 * @return the measurement
	 */
	public static Measurement createFrom2a18(com.draratro.nfc.NfcDevice device, C_00002a18_0000_1000_8000_00805f9b34fb glucoseMeasurement) {
		LOG.debug("Creating glucose measurement from 2a18 service: "+glucoseMeasurement);
		ObservationBundles bundles = new ObservationBundles();
		int devId = getDeviceId(device);
		String type;
		// A missing type or an empty X73 code falls back to capillary whole blood, so the reading
		// is always stored under some key.
		if (glucoseMeasurement.getType() != null) {
			type = glucoseMeasurement.getType().asX73();
		} else {
			type = null;
		}
		if (TextUtils.isEmpty(type)) {
			LOG.warn("Didn't get a glucose type - will set to MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD");
			type = ObservationCode.MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD.toString();
		}
		
		bundles.put(type, glucoseMeasurement.getValue().toString(), glucoseMeasurement.getUnit().toString(),
				SourceType.NFC.name(), devId);
		bundles.put(ObservationCode.MDC_ATTR_TIME_ABS.name(), glucoseMeasurement.getTimeStamp3339(),
				VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(), SourceType.NFC.name(), devId);
		
		// Sample locations marked RESERVED_FOR_FUTURE_USE or NOT_AVAILABLE are not stored.
		if (glucoseMeasurement.getSampleLocation() != null
				&& glucoseMeasurement.getSampleLocation() != C_00002a18_0000_1000_8000_00805f9b34fb.SampleLocation.RESERVED_FOR_FUTURE_USE
				&& glucoseMeasurement.getSampleLocation() != C_00002a18_0000_1000_8000_00805f9b34fb.SampleLocation.NOT_AVAILABLE) {
			LOG.debug("Got sample location: "+glucoseMeasurement.getSampleLocation());
			bundles.put(CTX_SAMPLELOCATION, glucoseMeasurement.getSampleLocation().asX73(),
					Dimension.MDC_DIM_DIMLESS.toString(), SourceType.NFC.name(), devId);
		}
		
		C_00002a34_0000_1000_8000_00805f9b34fb context = glucoseMeasurement.getContext();
		if (context != null) {
			if (context.getMeal() != null) {
				bundles.put(CTX_MEAL, context.getMeal().asX73(), Dimension.MDC_DIM_DIMLESS.toString(),
						SourceType.NFC.name(), devId);
			}
			// Carbohydrate and medication use their own X73 code as the key, not a fixed context
			// key, with the amount as value. Carbohydrate is stored in kilograms; medication uses
			// the volume unit the characteristic reports.
			if (context.getCarbohydrate() != null) {
				bundles.put(context.getCarbohydrate().asX73(), Float.toString(context.getCarbsKg().floatValue()),
						Dimension.MDC_DIM_KILO_G.toString(), SourceType.NFC.name(), devId);
			}
			if (context.getHb1c() != null) {
				bundles.put(CTX_HBA1C, Float.toString(context.getHb1c().floatValue()),
						Dimension.MDC_DIM_PERCENT.toString(), SourceType.NFC.name(), devId);
			}
			if (context.getHealth() != null) {
				bundles.put(CTX_HEALTH, context.getHealth().asX73(), Dimension.MDC_DIM_DIMLESS.toString(),
						SourceType.NFC.name(), devId);
			}
			if (context.getMedication() != null) {
				bundles.put(context.getMedication().asX73(), Float.toString(context.getMedVolume().floatValue()),
						context.getMedVolumeUnit().toString(), SourceType.NFC.name(), devId);
			}
			if (context.getTester() != null) {
				bundles.put(CTX_TESTER, context.getTester().asX73(), Dimension.MDC_DIM_DIMLESS.toString(),
						SourceType.NFC.name(), devId);
			}
		}
		
		// The id is built the same way as in the X73 builder: a digest of device id, glucose value
		// found via getGlucoseValue, and timestamp text.
		Measurement msmt = Measurement.create(IdGenerator.digest(device.getDeviceId(),
				getGlucoseValue(bundles.values).value,
				bundles.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())), bundles.values, bundles.summaries, bundles.units, bundles.codes, MSMT_TYPE);
		LOG.debug("Measurement: "+msmt);
		return msmt;
	}
	
	/**
	 * Creates a measurement from plain values
	 * @param device the reading device
	 * @param value  glucose value (in mg/dl)
	 * @param type  only logged
	 * @param timestamp time of the reading
	 * @param context optional meal context
	 * @return the measurement
	 */
	public static Measurement createFromValue(com.draratro.nfc.NfcDevice device,
			final int value, String type, Date timestamp, GlucoseContext context) {
		// The type argument only appears in this log line; the value is always stored as capillary
		// whole blood in mg/dL.
		LOG.debug("Creating glucose measurement from plain values: {} {} @ {} from device {}",
				value, type, SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG).format(timestamp), device);
		ObservationBundles bundles = new ObservationBundles();
		int devId = getDeviceId(device);
		
		bundles.put(ObservationCode.MDC_ATTR_TIME_ABS.name(),
				Iso8601Utils.getInstance().formatDate(timestamp),
				VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
				SourceType.NFC.name(), devId);
		
		bundles.put(GLUCOSE_DEFAULT, Integer.toString(value), GLUCOSE_UNIT_DEFAULT.name(),
				SourceType.NFC.name(), devId);
		
		if (context != null) {
			bundles.put(CTX_MEAL, context.toString(), Dimension.MDC_DIM_DIMLESS.toString(),
					SourceType.NFC.name(), devId);
		}

		// The glucose value is read straight from the GLUCOSE_DEFAULT key, since that is where it
		// was just stored.
		Measurement msmt = Measurement.create(IdGenerator.digest(device.getDeviceId(),
				bundles.values.getString(GLUCOSE_DEFAULT),
				bundles.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())), bundles.values, bundles.summaries, bundles.units, bundles.codes, MSMT_TYPE);
		LOG.debug("Measurement: "+msmt);
		
		return msmt;
	}
	
	/**
	 * Parses legacy NFC tag payloads into glucose measurements, one per packed record. Payloads
	 * without packed records give an empty result.
	 */
	public static Collection<Measurement> createFromLegacyTag(final byte[] payload, byte[] uid) {
		final Set<Measurement> measurements = new HashSet<Measurement>();
		
		if (payload == null) {
			LOG.warn("Trying to create Measurements from empty payload");
			return Collections.emptyList();
		}
		
		final String stringVal = new String(payload);
		// The length check runs before payload[12] is read, so short payloads never index past the
		// end. A payload of exactly length 170 is not treated as holding packed records.
		final boolean containsPackedRecords = payload.length > 12 && payload.length != 170 && payload[12] == 1;
		
		if (containsPackedRecords) {
			final int packed_records_start = 27;
			final int packed_records_end = 171;
			// Chars 1 to 10 of the payload string are read as the ticket number below, hence the
			// minimum string length of 11.
			if (payload.length < packed_records_start || stringVal.length() < 11) {
				LOG.warn("Legacy tag payload too short: "+payload.length);
				return Collections.emptyList();
			}
			// The ticket number and tag uid identify the device, and the ticket number also seeds
			// each record's id.
			String ticket_number = stringVal.substring(1, 11);
			com.draratro.nfc.NfcDevice dev = LegacyRecords.createDevice(uid, ticket_number);
			int devId = MeasurementHelper.getDeviceId(dev);
			// copyOfRange pads with zero bytes when the payload ends before byte 171, and always
			// yields 144 bytes, or 36 four-byte records. Zero-padded records decode to month 0, so
			// they are dropped below.
			final byte[] packed_records = Arrays.copyOfRange(payload, packed_records_start, packed_records_end);
			int increment = 4;
			for (int i = 0; i < packed_records.length; i+=increment) {
				if (packed_records[i] == (byte) 0xFF && packed_records[i+1] == (byte) 0x00 && packed_records[i+2] == (byte) 0xFF && packed_records[i+3] == (byte) 0x00) {
					continue; // those are empty - they're just filling up the space on tags that don't have many records
				}
				byte[] packed_record = Arrays.copyOfRange(packed_records, i, i + 4);
				PackedRecord record = new PackedRecord(packed_record);
				// Records with value 0 or without a usable date (month or day 0) produce no
				// measurement.
				if (record.value != 0 && record.timestamp != null) {
					Bundle values = new Bundle();
					Bundle sources = new Bundle();
					Bundle units = new Bundle();
					Bundle devIds = new Bundle();
					values.putString(GLUCOSE_DEFAULT, String.valueOf(record.value));
					units.putString(GLUCOSE_DEFAULT, GLUCOSE_UNIT_DEFAULT.name());
					sources.putString(GLUCOSE_DEFAULT, SourceType.NFC.name());
					devIds.putInt(GLUCOSE_DEFAULT, devId);
					values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), record.timestamp.format3339(false));
					units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
					sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SourceType.NFC.name());
					devIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), devId);
					// The id combines the ticket number, the record's raw bytes and its byte
					// offset, so identical bytes at different positions still get different ids.
					measurements.add(Measurement.create(IdGenerator.digest(ticket_number, new String(packed_record), String.valueOf(i)),
					 		values, sources, units, devIds, MSMT_TYPE));
				}
			}
			return measurements;
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Creates a builder for measurements reported by an X73 agent
	 * @param agent the reporting agent
	 * @return the builder
	 */
	public static MeasurementHelper.MeasurementBuilder createX73Builder(Agent agent) {
		LOG.debug("creating X73 builder");
		return new MeasurementBuilder(agent);
	}
	
	/**
	 * Decodes one four-byte record: month, day, hour, minute and a 9-bit glucose value. There is
	 * no year, so the year is inferred from the clock.
	 */
	private static class PackedRecord {
		final int value;
		final Time timestamp;
		
		public PackedRecord(byte[] bytes) {
			// parse as unsigned
			int[] record = new int[4];
			for (int i = 0; i < 4; i++) {
				// Masking with 0xFF turns Java's signed bytes into 0..255 so the shifts below do
				// not drag in sign bits.
				record[i] = bytes[i] & 0xFF;
			}
			
			// Bits are read big-endian: month is the top 4 bits of byte 0, day the next 5, hour 5
			// and minute 6 bits, and bits 1 to 3 of byte 2 are not read. For bytes 3A C9 51 2C
			// this gives month 3, day 21, 18:21 and value 300.
			int month = (record[0] >>> 4);
			int day = ((record[0] & 0xF) << 1) | (record[1] >>> 7);
			int hour = (record[1] & 0x7F) >>> 2;
			int minute = (record[2] >>> 4) | (record[1] & 3) << 4 ;
			
			// The value is bit 0 of byte 2 above all of byte 3, giving a range of 0 to 511. For
			// example, 0x51 and 0x2C give 256 + 44 = 300.
			value = ((record[2] & 1) << 8) + record[3];
			
			if(month == 0 || day == 0) {
				timestamp = null;
			} else {
				timestamp = new Time();
				// setToNow fills in the current year and time zone; the record's own fields then
				// replace month, day, hour and minute.
				timestamp.setToNow();
				timestamp.month = month - 1; // the record counts months from 1 - Time from 0
				timestamp.monthDay = day;
				timestamp.hour = hour;
				timestamp.minute = minute;
				timestamp.second = 0;

				adjustYear(timestamp);
			}
		}

		/**
		 * Moves the year back while the reading lies more than a day after the current clock time,
		 * for example a December record read in January.
		 */
		private void adjustYear(Time timestamp) {
			// Adjust year if we've dated the measurement into the future (because of the missing year information)
			final long now = Clock.now();
			int preventEndlessLoopingInCaseOfFuckedUpMeter = 0;
			// The counter stops after at most five year steps, so bad date fields cannot keep the
			// loop running. normalize also returns the millisecond time that is compared.
			while (timestamp.normalize(false)	> now + DateUtils.DAY_IN_MILLIS &&
				   preventEndlessLoopingInCaseOfFuckedUpMeter++ < 5) {
				timestamp.year--;
			}
		}
	}
}

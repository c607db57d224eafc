/*
 * Observation-profile element whose SeekBar runs from 0 to 51 and whose progress is saved as a
 * dimensionless, manually sourced observation. addTo(ViewGroup) inflates the layout, keeps the
 * SeekBar in mSb and attaches a RoutineLevelSliderChangeListener, which calls progressToText for
 * the result label. save and selectElement use mSb, so they need addTo to have run first.
 * progressToText maps a value onto a routine_level_slider_human string and is also used when
 * rendering stored observations into text logs.
 */
package at.ac.valvorix.diabcare.gui.observationprofile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.sync.model.SyncContract;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monolithic class containing everything to create a slider within the ObservationProfile.
 * 
 */
public class RoutineLevelSlider extends ObservationProfileElement {

	private static final Logger LOG = LoggerFactory
			.getLogger(RoutineLevelSlider.class);
	SeekBar mSb;

	/**
	 * Upper end of the slider. RoutineLevelSliderChangeListener hard-codes the same 51 in its hue
	 * formula, so both must change together.
	 */
	private static final int MAX_VALUE = 51;

	public RoutineLevelSlider(String id, CharSequence readable, boolean mandatory) {
		super(id, readable, mandatory);
	}

	final CharSequence progressToText(int value) {
		String[] routines = AppContext.getContext().getResources().getStringArray(R.array.routine_level_slider_human);
		int humanIdx = (value-1) / 10;  //e.g. 50 maps to index 4 (41-50)
		// Division truncates toward zero, so 0 gives (-1)/10 = 0 and 1 to 10 also give 0. 51 gives
		// index 5, which is used only if the array has more than five entries; otherwise it clamps
		// to the last one.
		if (humanIdx<0)
			humanIdx=0;
		if (humanIdx>=routines.length-1)
			humanIdx = routines.length-1;
		String compositeTitle = String.format(Locale.ENGLISH,"%s (%d)",routines[humanIdx],value);
		return compositeTitle;
	}
	
	@Override
	public void addTo(StringBuilder dest, Map<String,MeasurementHelper.Observation> obs) {
		MeasurementHelper.Observation o = obs.get(id);
		if (o != null) {
			String value = o.getValue();
			try {
				// A stored "23.0" parses as a double and truncates to 23. Any failure, including a
				// null value, appends "?" instead.
				dest.append(String.format(Locale.getDefault(), AppContext.getContext().getString(R.string.obs_log_routinelevelslider_element), readable, progressToText(Double.valueOf(value).intValue())));
			} catch (Exception e) {
				LOG.error("Couldn't understand "+value+" for observation browser");
				dest.append(String.format(Locale.getDefault(), AppContext.getContext().getString(R.string.obs_log_routinelevelslider_element), readable, "?"));
			}
		}
	}

	@Override
	public void save(Measurement pif) {
		LOG.debug("Saving slider element " + this + " to Measurement: "+ pif);
		// Needs mSb from addTo(ViewGroup). The progress is saved as a whole-number string.
		pif.updCreaDelObservation(id, Integer.toString(mSb.getProgress()), SyncContract.SourceType.MANUAL, Dimension.MDC_DIM_DIMLESS.name());
		super.save(pif);
	}

	@Override
	public void selectElement(String m) {
		LOG.debug("Selecting routine slider value: " + m);
		try {
			// Non-numbers are only logged. The SeekBar clamps values below 0 or above 51.
			mSb.setProgress(Integer.parseInt(m));
		} catch (NumberFormatException nfe) {
			LOG.warn("Couldn't set numeric slider value to " + m);
		}
	}

	@Override
	public void addTo(ViewGroup dest) {
		LOG.debug("Adding RoutineLevelSlider to " + dest);
		if (dest != null) {
			final Context ctx = dest.getContext();
			LayoutInflater.from(ctx).inflate(
					R.layout.routine_level_slider, dest);
			TextView title = (TextView) dest.findViewById(R.id.tv);
			title.setText(android.text.Html.fromHtml(readable + (mandatory?getManatoryTextMark():"")));
			title.setTag("text");
			title.setGravity(Gravity.TOP);
			title.setTextAppearance(ctx, R.style.style_text_view);
			mSb = (SeekBar) dest.findViewById(R.id.sb);
			mSb.setMax(MAX_VALUE);
			TextView result = (TextView) dest.findViewById(R.id.result);
			result.setTypeface(null, Typeface.BOLD);
			// The listener is attached before progress is set to 0, so that change goes through
			// the listener to the label and colours.
			mSb.setOnSeekBarChangeListener(new RoutineLevelSliderChangeListener(this,result));
			dest.addView(GuiUtil.createDivider(ctx));
			mSb.setProgress(0);
		}
	}

	@Override
	public void addTo(ViewGroup dest, ElementListener list) {
		addTo(dest);
		addDoneBt(dest, list);

	}
	
}

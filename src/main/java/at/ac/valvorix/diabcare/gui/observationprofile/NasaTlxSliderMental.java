/*
 * Observation-profile element that shows a SeekBar with a bold result label and stores its
 * progress as a dimensionless, manually sourced observation. Values from setParameter reach the
 * screen only if it runs before addTo(ViewGroup), which reads the maximum, initial value, scale
 * labels and title. addTo must run before save or selectElement, since both use the SeekBar it
 * keeps in mSb. The attached NasaTlxSliderChangeListener calls progressToText and reads mMaxVal
 * and mHigherIsBetter on every progress change. progressToText also renders stored observations
 * into text logs.
 */
package at.ac.valvorix.diabcare.gui.observationprofile;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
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

public class NasaTlxSliderMental extends ObservationProfileElement {

    private static final Logger LOG = LoggerFactory.getLogger(NasaTlxSliderMental.class);
    SeekBar mSb;

    /**
     * SeekBar maximum, taken from the first setParameter value. The listener multiplies progress
     * by 100 / mMaxVal, so the hue always spans 0 to 100 across the slider; for example, a maximum
     * of 50 gives a factor of 2.
     */
    int mMaxVal = 100;
    private int mInitVal = 0;

    /**
     * When true, hue rises with progress, so progress 0 gets hue 0. When false the scale is
     * reversed, so progress 0 gets hue 100.
     */
    boolean mHigherIsBetter = false;
    /**
     * Empty scale labels leave the layout's own text in place, because addTo only sets non-empty
     * ones.
     */
    private String mScaleMin = "";
    private String mScaleMax = "";
    private String mTitle = "";

    public NasaTlxSliderMental(String id, CharSequence readable, boolean mandatory) {
        super(id, readable, mandatory);
    }

    /**
     * Formats the progress with the configured title, or with a human readable level if no title is set.
     */
    final CharSequence progressToText(int value) {
        // With a title set, the routine-level wording below is skipped entirely.
        if (!TextUtils.isEmpty(mTitle)) {
            String compositeTitle;
            if (mTitle.contains("%d")) {
                LOG.debug("We need to add the current progress to the text");
                // The title is the format string and value is its single argument, so "Effort %d"
                // with 40 gives "Effort 40". This overload formats in the default locale.
                compositeTitle = String.format(mTitle, value);
            } else {
                // A title without %d gets the value appended in brackets, so "Effort" with 40
                // gives "Effort (40)".
                compositeTitle = String.format(Locale.ENGLISH, "%s (%d)", mTitle, value);
            }
            return compositeTitle;
        }

        String[] routines = AppContext.getContext().getResources().getStringArray(R.array.routine_level_slider_human);
        int humanIdx = (value - 1) / 10;  //e.g. 50 maps to index 4 (41-50)
        // Integer division truncates toward zero, so 0 gives (-1)/10 = 0, and 1 to 10 share index
        // 0. The clamps keep the index inside the array, so 100 gives 99/10 = 9 and falls back to
        // the last entry if the array is shorter.
        if (humanIdx < 0)
            humanIdx = 0;
        if (humanIdx >= routines.length - 1)
            humanIdx = routines.length - 1;
        String compositeTitle = String.format(Locale.ENGLISH,"%s (%d)",routines[humanIdx],value);
        return compositeTitle;
    }

    @Override
    public void addTo(StringBuilder dest, Map<String,MeasurementHelper.Observation> obs) {
        // Elements with no observation under this id append nothing.
        MeasurementHelper.Observation o = obs.get(id);
        if (o != null) {
            String value = o.getValue();
            try {
                // The stored value is parsed as a double and truncated, so "37.9" renders as 37.
                // Any exception, including one from a null or non-numeric value, goes to the "?"
                // branch.
                dest.append(String.format(Locale.getDefault(), AppContext.getContext().getString(R.string.obs_log_routinelevelslider_element), readable, progressToText(Double.valueOf(value).intValue())));
            } catch (Exception e) {
                LOG.error("Couldn't understand " + value + " for observation browser");
                dest.append(String.format(Locale.getDefault(), AppContext.getContext().getString(R.string.obs_log_routinelevelslider_element), readable, "?"));
            }
        }
    }

    @Override
    public void save(Measurement pif) {
        LOG.debug("Saving slider element " + this + " to Measurement: " + pif);
        // mSb exists only after addTo(ViewGroup) has run. The progress is stored as a whole-number
        // string with no unit.
        pif.updCreaDelObservation(id, Integer.toString(mSb.getProgress()), SyncContract.SourceType.MANUAL, Dimension.MDC_DIM_DIMLESS.name());
        super.save(pif);
    }

    @Override
    public void selectElement(String m) {
        LOG.debug("Selecting nasa tlx slider value: " + m);
        try {
            // Non-numeric input is only logged. The SeekBar clamps numbers outside 0 to max.
            mSb.setProgress(Integer.parseInt(m));
        } catch (NumberFormatException nfe) {
            LOG.warn("Couldn't set numeric slider value to " + m);
        }
    }

    @Override
    public void setParameter(String... params) {
        int maxHumanVariant = 100;
        String scaleMin = "";
        String scaleMax = "";
        String title = "";
        int initVal = 0;
        boolean higherIsBetter = false;
        // Null params reset all six fields to the defaults above.
        if (params != null) {
            // falls through on purpose: each further parameter extends the previous ones
            switch (params.length) {
                // Six values are read as max, title, scale minimum, scale maximum, initial value
                // and higher-is-better, for example {"50","Effort %d","low","high","10","true"}.
                // An empty array or more than six values matches no case and keeps the defaults.
                case 6:
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text
                    // means false.
                    higherIsBetter = Boolean.valueOf(params[5]);
                case 5:
                    // A non-integer here throws NumberFormatException out of setParameter before
                    // any field is assigned, so the previous settings stay.
                    initVal = Integer.parseInt(params[4]);
                case 4:
                    scaleMax = params[3];
                case 3:
                    scaleMin = params[2];
                case 2:
                    title = params[1];
                case 1:
                    maxHumanVariant = Integer.parseInt(params[0]);
                    break;
            }
        }

        mMaxVal = maxHumanVariant;
        mScaleMin = scaleMin;
        mScaleMax = scaleMax;
        mTitle = title;
        mInitVal = initVal;
        mHigherIsBetter = higherIsBetter;
    }

    @Override
    public void addTo(ViewGroup dest) {
        LOG.debug("Adding NasaTlxSliderMental to " + dest);
        if (dest != null) {
            final Context ctx = dest.getContext();
            LayoutInflater.from(ctx).inflate(R.layout.nasa_tlx_slider,
                    dest);
            TextView title = (TextView) dest.findViewById(R.id.tv);
            if (!TextUtils.isEmpty(mScaleMin)) {
                ((TextView) dest.findViewById(R.id.tv_scale_min)).setText(mScaleMin);
            }
            if (!TextUtils.isEmpty(mScaleMax)) {
                ((TextView) dest.findViewById(R.id.tv_scale_max)).setText(mScaleMax);
            }
            title.setText(android.text.Html.fromHtml(readable + (mandatory ? getManatoryTextMark() : "")));
            title.setTag("text");
            title.setGravity(Gravity.TOP);
            mSb = (SeekBar) dest.findViewById(R.id.sb);
            // The maximum is set before the initial progress so that an mInitVal above the
            // SeekBar's previous maximum is not clamped to it.
            mSb.setMax(mMaxVal);
            TextView result = (TextView) dest.findViewById(R.id.result);
            result.setTypeface(null, Typeface.BOLD);
            // The listener is attached before the initial setProgress so that this progress change
            // can fill in the result text and colour.
            mSb.setOnSeekBarChangeListener(new NasaTlxSliderChangeListener(this, result));
            dest.addView(GuiUtil.createDivider(ctx));
            mSb.setProgress(mInitVal);
        }
    }


    @Override
    public void addTo(ViewGroup dest, ElementListener list) {
        addTo(dest);
        addDoneBt(dest, list);

    }
}

/*
 * Shows a yes/no question as a label over a horizontal bar of two toggle buttons that act as a
 * single choice, and stores the chosen answer id in a Measurement. The constructor builds the two
 * answer elements and the shared icon map. addTo inflates one toggle per answer and wires every
 * toggle to one ButtonBarListener, which unchecks the other answer whenever one is checked and
 * reports changes to the ElementListener. clear, save and selectElement use the bar and listener
 * from the last addTo, so they depend on it having run. The log rendering matches the stored value
 * against the answer ids.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.gui.validation.ToggleGroupValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.haptics.Haptics;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YesNoButtonBar extends ObservationProfileElement {
    private static final Logger LOG = LoggerFactory.getLogger(YesNoButtonBar.class);

    /**
     * The two answers built by getYesNoElements, yes first.
     */
    private final List<ObservationProfileElement> elements;

    /**
     * Answer ids; each one is also a button tag and the value saved for this element.
     */
    private static final String ID_YES = "MDC_VND_AIT_YESNO_YES";
    private static final String ID_NO = "MDC_VND_AIT_YESNO_NO";

    private static final String ID_BUTTON_BAR = "buttonBar";

    /**
     * Holds one inflated ToggleButton per answer; clear and save cast each child to ToggleButton.
     */
    LinearLayout mButtonBar;

    /**
     * Static map from answer id to icon resource, filled again on each construction and read by
     * setDrawables.
     */
    private static Map<String, Integer> mLeftDrawable;

    /**
     * Created by addTo and set to null by save; selectElement routes programmatic selection
     * through it.
     */
    private ButtonBarListener mOnCheckedChangedListener;

    public YesNoButtonBar(String id, CharSequence readable, boolean mandatory) {
        super(id, readable, mandatory);
        elements = getYesNoElements();
    }

    private static List<ObservationProfileElement> getYesNoElements() {
        // The map is replaced on each call rather than merged, so every instance reads the latest
        // map, and its two entries are the same each time.
        mLeftDrawable = new HashMap<String, Integer>();
        String yesReadable =
                AppContext.getContext().getString(R.string.answer_yes_readable);
        String noReadable =
                AppContext.getContext().getString(R.string.answer_no_readable);
        List<ObservationProfileElement> elements = new ArrayList<ObservationProfileElement>(2);
        ObservationProfileElement yes = new ObservationProfileElement(ID_YES, yesReadable);
        // Icons are keyed by answer id so setDrawables can pick them by button tag.
        mLeftDrawable.put(ID_YES, R.drawable.dialog_ok_3_32x32);
        mLeftDrawable.put(ID_NO, R.drawable.dialog_cancel_3_32x32);
        elements.add(yes);
        ObservationProfileElement no = new ObservationProfileElement(ID_NO, noReadable);
        elements.add(no);
        return elements;
    }

    private void setDrawables(Context context, ToggleButton tb, String tag) {
        if (tb == null) {
            return;
        }
        // A tag with no icon entry leaves the button's drawables untouched.
        if (mLeftDrawable.containsKey(tag)) {
            // Keeps the existing top, right and bottom drawables and swaps only the left one,
            // which the intrinsic-bounds setter sizes from the drawable itself.
            Drawable[] d = tb.getCompoundDrawables();
            d[0] = context.getResources().getDrawable(mLeftDrawable.get(tag));
            tb.setCompoundDrawablesWithIntrinsicBounds(d[0],
                    d[1], d[2], d[3]);
        }
    }

    @Override
    public void addTo(ViewGroup viewGroup) {
        // Without a callback the listener still keeps one answer selected but reports nothing.
        addTo(viewGroup, null);
    }

    @Override
    public void clear() {
        LOG.debug("Clearing y/n button bar: " + id);
        if (mButtonBar != null) {
            // Unchecking a button that was checked still reaches the listener unless save has
            // already detached it.
            for (int i = 0; i < mButtonBar.getChildCount(); i++) {
                ToggleButton bt = (ToggleButton) mButtonBar.getChildAt(i);
                if (bt != null) {
                    bt.setChecked(false);
                }
            }
        }
    }

    @Override
    public void save(Measurement measurement) {
        LOG.debug("Saving button bar element " + this
                + " to Measurement: " + measurement);
        // Writes the tag of each checked button; because the listener unchecks the other answer on
        // each check, one chosen answer gives one value and no choice writes nothing.
        for (int i = 0; i < mButtonBar.getChildCount(); i++) {
            try {
                ToggleButton bt = (ToggleButton) mButtonBar.getChildAt(i);
                if (bt.isChecked()) {
                    LOG.info("Saving " + bt.getTag() + " for " + id);
                    measurement.updCreaDelObservation(id, (String) bt.getTag(),
                            SourceType.MANUAL,
                            Dimension.MDC_DIM_DIMLESS.name());
                }
                // To be able to clear when restoring the saved state...
                bt.setOnCheckedChangeListener(null);
            } catch (ClassCastException e) {
                // just for safety
                LOG.error("Inconsistency in button bar - "
                        + "child is not a toggle button: " + i);
            }
        }
        // With every button's listener detached and this reference cleared, later check changes on
        // these buttons reach no ElementListener.
        mOnCheckedChangedListener = null;
    }

    @Override
    public void selectElement(String id) {
        LOG.debug("Selecting Toggle Bt w/ id:" + id);

        // Set checked, but _without_ notification, since selection
        // is a programmatic operation
        mOnCheckedChangedListener.select(id, false);
    }

    /**
     * Keeps the bar single-choice: checking one toggle unchecks and restyles the other, and check
     * changes are forwarded to the ElementListener as the matching answer element.
     */
    private static final class ButtonBarListener
            implements CompoundButton.OnCheckedChangeListener {

        private final List<ObservationProfileElement> elements;
        private LinearLayout buttonBar;
        private final ElementListener callback;
        /**
         * False while select runs for a programmatic selection, so the checked branch of
         * onCheckedChanged skips the callback and the vibration.
         */
        private boolean notifyOnCheckedChanged = true;
        private boolean ignoreChecks = false;

        public ButtonBarListener(List<ObservationProfileElement> elements,
                LinearLayout buttonBar,
                ElementListener callback) {
            this.elements = elements;
            this.callback = callback;
            this.buttonBar = buttonBar;
        }

        /**
         * Sets each button's checked state and text style from id; select(ID_NO, false) checks No,
         * unchecks Yes and styles only No as selected. The flag is saved and restored around the
         * loop because each setChecked that changes state calls onCheckedChanged synchronously.
         */
        public void select(String id, boolean showAsSelected) {
            boolean saved = notifyOnCheckedChanged;
            notifyOnCheckedChanged = showAsSelected;
            for (final ObservationProfileElement e : elements) {
                ToggleButton bt =
                        (ToggleButton) buttonBar.findViewWithTag(e.id);
                // An id that matches no answer unchecks every button.
                bt.setChecked(e.id.equals(id));
                if (e.id.equals(id)) {
                    bt.setTextAppearance(buttonBar.getContext(), R.style.style_button_bar_selected);
                } else {
                    bt.setTextAppearance(buttonBar.getContext(), R.style.style_button_bar_default);
                }

            }
            notifyOnCheckedChanged = saved;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LOG.debug("onCheckChanged: " + isChecked);
            if (ignoreChecks) {
                LOG.debug("Ignoring checks...");
                return;
            }

            // select unchecks the other answer, which reenters this method through its unchecked
            // branch before the code below runs.
            if (isChecked) {
                // It will clear other selections as well
                select((String) buttonView.getTag(), true);
                // User checks notify and vibrate; a check caused by selectElement finds the flag
                // restored to false after the nested select.
                if (callback != null && notifyOnCheckedChanged) {
                    callback.onNext(findElement((String) buttonView.getTag()));
                    Haptics.getInstance(buttonView.getContext()).vibrateShort();
                } else {
                    LOG.debug("mNotifyOnCheckedChanged = false");
                }
            } else {
                // User has re-clicked...
                if (callback != null) {
                    callback.onNext(findElement((String) buttonView.getTag()));
                }
                Haptics.getInstance(buttonView.getContext()).vibrateShort();
            }
        }

        /**
         * Exact-id linear search that returns null when no answer matches, and that null is then
         * passed to the callback.
         */
        private ObservationProfileElement findElement(String id) {
            for (ObservationProfileElement element : elements) {
                if (element.id.equals(id)) {
                    return element;
                }
            }
            LOG.warn("Element " + id + " not found - inconsistency in YesNoButtonBar");
            return null;
        }

    }

    @Override
    public void addTo(ViewGroup viewGroup, final ElementListener callback) {
        LOG.debug("Adding Yes/No button bar element to " + viewGroup);
        LOG.debug("Mandatory: " + mandatory);

        if (viewGroup == null) {
            return;
        }
        // Fetch the context
        final Context context = viewGroup.getContext();

        // Layout
        LinearLayout layoutGroup = new LinearLayout(context);
        layoutGroup.setOrientation(LinearLayout.VERTICAL);

        // Text field
        TextView textView = new TextView(context);
        SpannableStringBuilder sb = new SpannableStringBuilder(readable);
        sb.append(Html.fromHtml(mandatory ? ObservationProfileElement.getManatoryTextMark() : ""));
        textView.setText(sb);
        textView.setTag("text");
        textView.setTextAppearance(context, R.style.style_text_view);
        super.addHelpClickListener(textView);
        layoutGroup.addView(textView);

        mButtonBar = new LinearLayout(context);
        mButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        int padLeftRight =
                context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int padTopBottom =
                context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        llp.setMargins(padLeftRight, padTopBottom, padLeftRight, padTopBottom);
        mButtonBar.setLayoutParams(llp);
        mButtonBar.setTag(ID_BUTTON_BAR);

        // One listener shared by all buttons, holding the callback given here.
        mOnCheckedChangedListener = new ButtonBarListener(elements, mButtonBar, callback);
        // Button group
        for (final ObservationProfileElement e : elements) {
            ToggleButton tb =
                    (ToggleButton) LayoutInflater.from(context).inflate(R.layout.yes_no_toggle_button,
                            null);
            setDrawables(context, tb, e.id);
            // The same text in the on, off and current states keeps the label unchanged when
            // toggled.
            tb.setTextOn(e.readable);
            tb.setTextOff(e.readable);
            tb.setText(e.readable);
            tb.setTag(e.id);
            tb.setGravity(Gravity.CENTER);
            tb.setOnCheckedChangeListener(mOnCheckedChangedListener);
            mButtonBar.addView(tb);
        }
        layoutGroup.addView(mButtonBar);
        if (mandatory) {
            LOG.debug("Setting button bar mandatory " + id);
            // The validator watches the whole bar; the message is the shared mandatory-fail text
            // formatted with this label.
            mInputValidations.add(new ToggleGroupValidator(
                    mButtonBar,
                    Html.fromHtml(String.format(Locale.getDefault(),
                            context.getString(R.string.rg_element_mandatory_fail), readable))));
        }
        LOG.debug("Setting tag: " + id);
        // Save individual id for all elements to the layout as tag
        layoutGroup.setTag(id);
        viewGroup.addView(layoutGroup);
        viewGroup.addView(GuiUtil.createDivider(context));
    }

    @Override
    public void addTo(StringBuilder sb,
            Map<String, Observation> measurementHelper) {
        // Matching works as in the radio group log: the first answer id equal to the stored value
        // ignoring case gives the text, otherwise "?", so a lowercase copy of ID_YES still shows
        // the yes text.
        Observation o = measurementHelper.get(id);
        if (o != null) {
            CharSequence select = null;
            for (ObservationProfileElement obs : elements) {
                if (select != null) {
                    break;
                }
                if (obs.id.equalsIgnoreCase(o.getValue())) {
                    select = obs.readable;
                }
            }
            if (select == null) {
                select = "?";
            }
            sb.append(AppContext.getContext().getString(R.string.obs_log_radio_group_element,
                    readable, select));
        }
    }
}

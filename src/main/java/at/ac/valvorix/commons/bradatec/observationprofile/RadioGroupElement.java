/*
 * Presents a single-choice question as a label beside a vertical group of radio buttons, one per
 * child element, and moves the chosen option between the view, a Measurement and a text log. addTo
 * builds the views and keeps the RadioGroup in mRg, and clear, save and selectElement all work on
 * that group, so they depend on addTo having run first. Each button's tag is its child element's
 * id. That id is the value save writes, the key selectElement searches for, and what the log
 * rendering matches against. A mandatory element also registers a validator on the group.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.gui.validation.RadioGroupValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioGroupElement extends ObservationProfileElement {
    private static final Logger LOG = LoggerFactory.getLogger(RadioGroupElement.class);

    /**
     * Options shown as radio buttons; each child's id becomes the stored value and its readable
     * text the button label.
     */
    protected final List<ObservationProfileElement> elements;

    /**
     * Set by addTo(ViewGroup, ElementListener) and null until then, which clear checks for.
     */
    private RadioGroup mRg;

    protected static final String ID_RADIO_GROUP = "radioGroup";

    public RadioGroupElement(String id, CharSequence readable, boolean mandatory,
            List<ObservationProfileElement> elements) {
        super(id, readable, mandatory);

        // A null list is replaced by EMPTY_LIST, so the loops in addTo and in the log rendering
        // run zero times.
        if (elements == null) {
            LOG.warn("Got no elements for radio group element - will use empty list");
            elements = EMPTY_LIST;
        }
        this.elements = elements;
    }

    @Override
    public void addTo(ViewGroup viewGroup) {
        // Delegates with no listener, so the option buttons get click listeners built with a null
        // callback.
        addTo(viewGroup, null);
    }

    @Override
    public void clear() {
        LOG.debug("Clearing radioGroupElement");
        if (mRg != null) {
            mRg.clearCheck();
        }
    }

    @Override
    public List<ObservationProfileElement> listElements() {
        return elements;
    }

    @Override
    public void save(Measurement measurement) {
        LOG.debug("Saving radio group element " + this
                + " to Measurement: " + measurement);
        // -1 if nothing is selected
        int checkedRadioButtonId = mRg.getCheckedRadioButtonId();
        // With no selection this method writes nothing to the measurement.
        if (checkedRadioButtonId != -1) {
            RadioButton rb = (RadioButton) mRg.findViewById(checkedRadioButtonId);
            if (rb != null) {
                // The tag holds the option's id set in addTo, so choosing the option with id "X"
                // stores "X" under this element's id as a dimensionless manual observation.
                String value = (String) rb.getTag();
                measurement.updCreaDelObservation(
                        id, value, SourceType.MANUAL, Dimension.MDC_DIM_DIMLESS.name());
            } else {
                LOG.error("Couldn't save checked button, because I couldn't find it in the view: "
                        + checkedRadioButtonId
                        + " element:"
                        + id);
            }
        }
    }

    @Override
    public void selectElement(String id) {
       LOG.debug("Selecting Radio Bt w/ id:" + id);

       // Looks the button up by tag, that is by option id; checking a button inside a RadioGroup
       // makes the group uncheck the others.
       RadioButton rb = (RadioButton) mRg.findViewWithTag(id);
       if (rb != null) {
           rb.setChecked(true);
       } else {
           LOG.warn("Desired radio button not found - can't select: " + id);
       }
    }

    @Override
    public void addTo(ViewGroup viewGroup, final ElementListener callback) {
        LOG.debug("Adding RadioGroup element to " + viewGroup);

        if (viewGroup == null) {
            return;
        }

        // Fetch the context
        Context context = viewGroup.getContext();

        // Layout
        LinearLayout layoutGroup = new LinearLayout(context);
        // Label and radio group share one row; their zero widths combined with the resource
        // weights split the row between them.
        layoutGroup.setOrientation(LinearLayout.HORIZONTAL);

        // Text field
        TextView textView = new TextView(context);
        SpannableStringBuilder sb = new SpannableStringBuilder(readable);
        // Only a mandatory element gets the marker appended to its label.
        sb.append(Html.fromHtml(mandatory ? ObservationProfileElement.getManatoryTextMark() : ""));
        textView.setText(sb);
        textView.setTag("text");
        LinearLayout.LayoutParams plText =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        context.getResources().getInteger(R.integer.weight_text_view));
        plText.gravity = Gravity.CENTER;
        textView.setLayoutParams(plText);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(context, R.style.style_text_view);
        super.addHelpClickListener(textView);
        layoutGroup.addView(textView);

        // Radio button group
        mRg = new RadioGroup(context);
        LinearLayout.LayoutParams plRg =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        context.getResources().getInteger(R.integer.weight_radiogroup));
        plRg.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        mRg.setLayoutParams(plRg);
        mRg.setTag(ID_RADIO_GROUP);
        mRg.setOrientation(RadioGroup.VERTICAL);
        for (final ObservationProfileElement e : elements) {

            final RadioButton radioButton = new RadioButton(context);
            radioButton.setText(e.readable);
            // This tag is the option id that save reads back and selectElement searches for.
            radioButton.setTag(e.id);

            // Radio button callback
            radioButton.setOnClickListener(new RadioOptionClickListener(this, context,
                    callback, e));
            mRg.addView(radioButton);
        }
        layoutGroup.addView(mRg);
        if (mandatory) {
            LOG.debug("Setting radio group mandatory " + id);
            // The validator is bound to this group instance; its message is the localized
            // mandatory-fail text formatted with the label.
            mInputValidations.add(new RadioGroupValidator(
                    mRg,
                    Html.fromHtml(String.format(Locale.getDefault(),
                            context.getString(R.string.rg_element_mandatory_fail),
                            readable))));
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
        // Renders one log line for the stored observation; with no observation for this id,
        // nothing is appended.
        Observation o = measurementHelper.get(id);
        if (o != null) {
            CharSequence select = null;
            // The first option whose id equals the stored value, ignoring case, supplies the text;
            // a stored "yes" would match an option with id "YES".
            for (ObservationProfileElement obs : elements) {
                if (select != null) {
                    break;
                }
                if (obs.id.equalsIgnoreCase(o.getValue())) {
                    select = obs.readable;
                }
            }
            // A stored value that matches no option is shown as "?".
            if (select == null) {
                select = "?";
            }
            sb.append(AppContext.getContext().getString(R.string.obs_log_radio_group_element,
                    readable, select));
        }
    }
}

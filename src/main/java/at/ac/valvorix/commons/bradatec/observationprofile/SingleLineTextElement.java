/*
 * Collects one line of free text under a label, writes the trimmed text to a Measurement and
 * renders a stored value as a log line. addTo builds the label and an EditText and keeps the field
 * in mEdit, which clear and save then use, so both depend on addTo having run. The callback
 * variant of addTo additionally calls addDoneBt for the same parent. When the element is
 * mandatory, a validator is registered on the text field.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.gui.validation.TextViewValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLineTextElement extends ObservationProfileElement {

    private static final Logger LOG = LoggerFactory.getLogger(SingleLineTextElement.class);

    /**
     * Element identification string for input of text
     */
    private static final String ID_CONTENT = "MDC_VND_AIT_TEXT_TEXT";

    /**
     * Created by each addTo call and null until then, which clear checks for.
     */
    private EditText mEdit;

    public SingleLineTextElement(String id, CharSequence readable, boolean mandatory) {
        super(id, readable, mandatory);
    }

    @Override
    public void addTo(ViewGroup viewGroup) {
        LOG.debug("Adding text element to " + viewGroup);

        if (viewGroup == null) {
            return;
        }

        Context context = viewGroup.getContext();

        // Layout
        LinearLayout layoutGroup = new LinearLayout(context);
        // Stacks the label above the input field.
        layoutGroup.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(context);
        SpannableStringBuilder sb = new SpannableStringBuilder(readable);
        sb.append(Html.fromHtml(mandatory ? ObservationProfileElement.getManatoryTextMark() : ""));
        textView.setText(sb);
        textView.setTag("text");
        textView.setGravity(Gravity.TOP);
        textView.setTextAppearance(context, R.style.style_text_view);

        layoutGroup.addView(textView);

        mEdit = new EditText(context);
        // Single-line mode keeps the input on one line, so Enter does not insert a line break.
        mEdit.setMaxLines(1);
        mEdit.setSingleLine(true);
        // The field gets its own tag in addition to the layout's id tag set below.
        mEdit.setTag(ID_CONTENT);
        mEdit.setHint(R.string.text_element_hint);

        layoutGroup.addView(mEdit);
        if (mandatory) {
            LOG.debug("Setting single line text element mandatory " + id);
            // Validation targets the EditText itself; the message is the shared mandatory-fail
            // text formatted with this label.
            mInputValidations.add(new TextViewValidator(mEdit,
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
    public void clear() {
        if (mEdit != null) {
            // Empties the field; an element whose views were never built is left alone.
            mEdit.setText("");
        }
    }

    @Override
    public void save(Measurement measurement) {
        LOG.debug("Saving text element " + this
                + " to Measurement: " + measurement);
        // Text is trimmed before storing, so "  abc " is saved as "abc" and whitespace-only input
        // is saved as an empty string.
        measurement.updCreaDelObservation(id, mEdit.getText().toString().trim(),
                SourceType.MANUAL,
                Dimension.MDC_DIM_DIMLESS.name());
    }

    @Override
    public void addTo(ViewGroup viewGroup, ElementListener callback) {
        // Builds the normal element first, then passes the same parent and callback to addDoneBt.
        addTo(viewGroup);
        addDoneBt(viewGroup, callback);
    }

    @Override
    public void addTo(StringBuilder sb,
            Map<String, Observation> measurementHelper) {
        Observation obs = measurementHelper.get(id);
        // A missing observation or an empty value adds nothing to the log.
        if (obs != null && !TextUtils.isEmpty(obs.getValue())) {
            sb.append(String.format(Locale.getDefault(),
                    AppContext.getContext().getString(R.string.obs_log_text_element),
                    readable, obs.getValue()));
        }
    }
}

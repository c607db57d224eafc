/*
 * Shows a set of choices as a vertical list of check boxes under a header and stores the checked
 * ones as one observation value. addTo builds one box per entry of elements, in the same order,
 * and keeps them in cbs. save, clear and selectElement then work on those boxes, so they expect
 * addTo to have run first. save joins the checked ids with a pipe, and the string overload of
 * addTo splits that value back into ids to write a log line.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.gui.validation.CheckBoxValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckBoxElement extends ObservationProfileElement {
	
	private static final Logger LOG = LoggerFactory.getLogger(CheckBoxElement.class);
	protected final List<ObservationProfileElement> elements;
	/**
	 * Parallel to elements: the box for elements.get(i) sits at cbs[i], which is how save maps a
	 * checked box back to its id.
	 */
	private final CheckBox[] cbs;
	
	private static final String PERSISTENCY_DELIMINATOR = "|";
    private static final String PERSISTENCY_START = "";
    private static final String PERSISTENCY_END = "";
	
	public CheckBoxElement(String id, CharSequence readable, boolean mandatory, List<ObservationProfileElement> elements) { 
		super(id, readable, mandatory);
		if (elements == null) {
			LOG.warn("Got no elements for check box element - will use empty list");
			elements = EMPTY_LIST;
		}
		this.elements = elements;
		cbs = new CheckBox[this.elements.size()];
	}
		
	/**
	 * Splits a stored value back into element ids. Null or empty input gives an empty collection,
	 * and "a|c" gives [a, c]; the start and end markers are empty, so the substring keeps the
	 * whole string.
	 */
	private Collection<String> getElements(String string) {
		Collection<String> res = new ArrayList<String>();
		if (!TextUtils.isEmpty(string)) {
			string =
                string.substring(PERSISTENCY_START.length(), string.length() - PERSISTENCY_END.length());
            String[] vals =
                string.split(getSplitExpression(PERSISTENCY_DELIMINATOR));
            res.addAll(Arrays.asList(vals));
		}
		return res;
	}

    /**
     * String.split takes a regular expression, where a bare pipe matches the empty string and
     * would split between every character, so the pipe is escaped.
     */
    private String getSplitExpression(String value) {
        if ("|".equals(value)) {
            value = "\\" + value;
        }
        return value;
    }

	@Override
	public void addTo(ViewGroup identityView) {
		addTo(identityView, null);
	}
	
	@Override
	public void clear() {
		for (CheckBox cb : cbs) {
			if (cb != null) {
				cb.setChecked(false);
			}
		}
	}
	
	@Override
	public void save(Measurement m) {
        LOG.debug("Saving checkbox element " + this + " to Measurement: " + m);
        StringBuilder sb = new StringBuilder(PERSISTENCY_START);
        int i = 0;
        for (CheckBox cb : cbs) {
            if (cb.isChecked()) {
                LOG.debug(String.format(Locale.US, "Checkbox %s is checked", cb.getTag()));
                sb.append(elements.get(i).id).append(PERSISTENCY_DELIMINATOR);
            }
            // i advances for every box, checked or not, so it stays aligned with elements.
            i++;
        }
        // Drops the trailing delimiter, so checking a and c turns "a|c|" into "a|c". With nothing
        // checked the builder stays empty, because the start marker adds nothing, and an empty
        // value is saved.
        if (sb.length() > 0) {
            sb.replace(sb.length() - 1, sb.length(), PERSISTENCY_END); 
        }
        m.updCreaDelObservation(id, sb.toString(), SourceType.MANUAL, Dimension.MDC_DIM_DIMLESS.name());
	}
	
	@Override
	public void selectElement(String elementId) {
		LOG.debug("Selecting Checkbox w/ id:" + elementId);
        for (CheckBox cb : cbs) {
            // Compares against the box tag, which addTo sets to the element id, ignoring case.
            // Only the first match is checked, and the other boxes keep their state.
            if (elementId.equalsIgnoreCase(cb.getTag().toString())) {
                LOG.debug("Found checkbox to check");
                cb.setChecked(true);
                break;
            }
        }
	}

	@Override
	public void addTo(ViewGroup identityView, ElementListener listener) {
		LOG.debug("Adding Checkbox element to " + identityView);
		LOG.debug("Default Value: " + defaultValue);
		if (identityView == null) {
			return;
		} 
		Context c = identityView.getContext();
		
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView header = new TextView(c);
		SpannableStringBuilder headertxt = new SpannableStringBuilder(readable);
		headertxt.append(Html.fromHtml(mandatory ? getManatoryTextMark() : PERSISTENCY_START));
		header.setText(headertxt);
		header.setTag("text");
		header.setGravity(Gravity.TOP);
		header.setTextAppearance(c, R.style.style_text_view);
		ll.addView(header);
		int i = 0;
		for (ObservationProfileElement el : elements) {
			CheckBox cb = new CheckBox(c);
			cbs[i] = cb;
			cb.setText(el.readable);
			cb.setTag(el.id);
			ll.addView(cb);
			// Only an exact, case-sensitive match of the default value pre-checks a box, unlike
			// selectElement, which ignores case.
			if (el.id.equals(defaultValue)) {
				LOG.debug("Found default value");
				cb.setChecked(true);
			}
			cb.setOnClickListener(new CheckBoxClickListener(this, c, listener, el));
			i++;
		}

		if (mandatory) {
			CheckBoxValidator r = new CheckBoxValidator(cbs, Html.fromHtml(String.format(Locale.getDefault(),c.getString(R.string.rg_element_mandatory_fail), readable)));
			LOG.debug("Setting check box element mandatory " + id);
			addInputValidator(r);
		}
		
		LOG.debug("Setting tag: " + id);
		ll.setTag(id);
		identityView.addView(ll);
		identityView.addView(GuiUtil.createDivider(c));
	}
	
	@Override
	public void addTo(StringBuilder builder, Map<String, Observation> obs) {
    	Observation ob= obs.get(id);
    	if (ob != null) {
    		Collection<String> sel = getElements(ob.getValue());
    		Iterator<ObservationProfileElement> it = elements.iterator();
    		StringBuilder sb = new StringBuilder();
    		// Walks the profile's elements rather than the stored ids, so choices are logged in
    		// profile order and stored ids with no element are dropped. For example, stored "c|a"
    		// with elements a, b, c logs a then c.
    		while (it.hasNext()) {
    			ObservationProfileElement prel = it.next();
    			if (sel.contains(prel.id)) {
    				LOG.debug(prel.id + " has been checked first");
    				sb.append(prel.readable).append(",");
    					} else {
    						LOG.debug(prel.id + " is not in the persisted list");
    					}
    		}
    		
    		// Cuts the trailing comma when anything was listed; with no match the line gets an
    		// empty choice list.
    		builder.append(String.format(Locale.getDefault(), AppContext.getContext().getString(R.string.obs_log_check_box_element), readable, sb.length() > 0 ? sb.toString().substring(0, sb.length() -1) : sb.toString()));
    	}	
	}

}

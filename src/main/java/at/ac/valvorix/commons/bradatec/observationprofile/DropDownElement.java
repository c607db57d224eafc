/*
 * Offers one choice from a list in a spinner next to a header and stores the chosen element's id
 * as the observation value. addTo builds the spinner, fills it from elements and registers a
 * DropDownSelectionListener, which is given this element. mSelected holds the current choice,
 * which save writes out. The string overload of addTo maps a stored id back to its readable label
 * for the observation log.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropDownElement extends ObservationProfileElement {

	protected static final String ID_DROPDOWN = "spinner";
	static final Logger LOG = LoggerFactory.getLogger(DropDownElement.class);
	/**
	 * Created by addTo; selectElement needs it, and save checks it for null.
	 */
	private Spinner mSpinner;
	private final List<ObservationProfileElement> elements;
	/**
	 * The current choice. While null, save takes the item the spinner shows, if it is on screen.
	 */
	ObservationProfileElement mSelected;

	public DropDownElement(String id, CharSequence readable, boolean mandatory,
			List<ObservationProfileElement> elements) {
		super(id, readable, mandatory);
		if (elements == null) {
			LOG.warn("Got no elements for drop down element - will use empy list");
			elements = EMPTY_LIST;
		}
		this.elements = elements;
	}

	@Override
	public List<ObservationProfileElement> listElements() {
		return elements;
	}

	@Override
	public void addTo(ViewGroup identityView) {
		LOG.debug("Adding spinner element to " + identityView);
		if (identityView == null) {
			return;
		}
		Context c = identityView.getContext();

		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		TextView header = new TextView(c);
		SpannableStringBuilder headertxt = new SpannableStringBuilder(readable);
		headertxt.append(Html.fromHtml(mandatory ? getManatoryTextMark() : ""));
		header.setText(headertxt);
		header.setTag("text");
		// Zero width with weights taken from resources makes the header and the spinner share the
		// row in proportion to the two integer weights.
		header.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, c.getResources()
						.getInteger(R.integer.weight_text_view)));
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setTextAppearance(c, R.style.style_text_view);
		ll.addView(header);

		mSpinner = new Spinner(c);
		LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, c.getResources()
						.getInteger(R.integer.weight_radiogroup));

		spinnerLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		mSpinner.setLayoutParams(spinnerLp);

		mSpinner.setTag(ID_DROPDOWN);

		// ArrayAdapter shows each element's toString in the spinner rows.
		ArrayAdapter<ObservationProfileElement> adapter = new ArrayAdapter<ObservationProfileElement>(
				c, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.addAll(elements);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new DropDownSelectionListener(this));

		ll.addView(mSpinner);
		LOG.debug("Setting tag: " + id);
		ll.setTag(id);
		identityView.addView(ll);
		identityView.addView(GuiUtil.createDivider(c));

	}

	@Override
	public void clear() {
		// Only forgets the choice; the spinner keeps its shown item, so a later save while the
		// spinner is on screen picks that item up again.
		mSelected = null;
	}

	@Override
	public void save(Measurement m) {
        LOG.debug("Saving spinner element " + this + " to Measurement: " + m);
        // Falls back to the spinner's current item only when nothing was chosen and the spinner is
        // visible; if the spinner is hidden or was never built, nothing is saved.
        if (mSelected == null && mSpinner != null && mSpinner.isShown()) {
            mSelected = (ObservationProfileElement) mSpinner.getSelectedItem();
        }
        if (mSelected != null) {
            m.updCreaDelObservation(id, mSelected.id, SourceType.MANUAL, Dimension.MDC_DIM_DIMLESS.name());
        } else {
            LOG.warn("Noting selected from the spinner");
        }
	}

	@Override
	public void selectElement(String elementId) {
		LOG.debug("Pre selecting item w/ id: " + elementId);
		for (ObservationProfileElement e : elements) {
			// Matching ignores case. indexOf gives the position of the first equal element, which
			// is also its adapter position because the adapter was filled from the same list in
			// order.
			if (e.id.equalsIgnoreCase(elementId)) {
				mSpinner.setSelection(elements.indexOf(e));
				break;
			}
		}
	}

	@Override
	@SuppressLint("StringFormatMatches")
	public void addTo(StringBuilder builder, Map<String, Observation> obs) {
		Observation dropDowSelection = obs.get(id);
		if (dropDowSelection != null) {
			CharSequence res = null;
			Iterator<ObservationProfileElement> it = elements.iterator();
			// Stops at the first element whose id equals the stored value exactly; an unknown id
			// is logged as "?".
			while (res == null && it.hasNext()) {
				ObservationProfileElement pre = it.next();
				if (pre.id.equals(dropDowSelection.getValue())) {
					res = pre.readable;
				}

			}
			if (res == null) {
				res = "?";
			}

			// Reuses the radio group log string, filled with the header text and the chosen label.
			builder.append(AppContext.getContext().getString(R.string.obs_log_radio_group_element, readable,
					res));
		}
	}

	@Override
	public void addTo(ViewGroup identityView,
			ObservationProfileElement.ElementListener listener) {
		addTo(identityView);
		addDoneBt(identityView, listener);
	}

}

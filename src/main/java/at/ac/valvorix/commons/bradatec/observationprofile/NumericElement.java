/*
 * Provides a numeric input row made of a label, a text field and a unit label, and saves the
 * entered text with its unit as an observation. setParameter has to run before addTo to take
 * effect. It sets the unit, the optional range and the optional step, and addTo reads them to
 * choose validators and to decide whether the field is typed into or filled through
 * NumericFocusListener. save reads the field that addTo created, and the string overload of addTo
 * formats a stored value with its unit's label for the log.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.gui.validation.RangeValidator;
import at.ac.valvorix.commons.gui.validation.TextViewValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;
import app.nomenclature.VendorDimension;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NumericElement customize the proper {@link ObservationProfileElement} for numeric inputs like
 * integer or float. The unit is either an ISO 11073 dimension or an AIT specific one.
 *
 */
public class NumericElement extends ObservationProfileElement {

	private static final String ID_CONTENT = "MDC_VND_AIT_NUMERIC";
	final static Logger LOG = LoggerFactory
			.getLogger(NumericElement.class);
	EditText mEdit;
	/**
	 * Unit shown next to the field and saved with the value; either a Dimension or a
	 * VendorDimension constant, dimensionless by default.
	 */
	private Enum mUnit = Dimension.MDC_DIM_DIMLESS ;
	/**
	 * Minimal allowed value. 
	 */
	Double limitMin = null;
	Double limitMax = null;
	/**
	 * Any step value switches addTo from keyboard entry to NumericFocusListener, and a range check
	 * needs both limits.
	 */
	Double step = null;

	public NumericElement(String id, CharSequence readable, boolean mandatory) {
		super(id, readable, mandatory);
		LOG.debug("Creating a numeric element: " + id);
	}

	/**
	 * A dimensionless unit gives an empty label. Otherwise the enum is cast first to Dimension; a
	 * failed cast falls through to VendorDimension, and then to the enum's toString.
	 */
	private CharSequence toLocalizedString(Enum unit) {
		LOG.debug(".toLocalizedString: " + unit);
		String res = "";
		if (!Dimension.MDC_DIM_DIMLESS.equals(unit)) {
			try {
				res = ((Dimension) unit).getLabel();
				LOG.debug("->Iso11073DIM");
			} catch (Exception e) {
				try {
					res = ((VendorDimension) unit).getLabel();
					LOG.debug("->AitDIM");
				} catch (Exception bad) {
					res = unit.toString();
					LOG.debug("-> UNKNOWN");
				}
			}
		}
		return res;
	}

	@Override
	public void addTo(ViewGroup identityView) {
		LOG.debug("Adding numeric element to " + identityView);
		if (identityView == null) {
			return;
		}
		Context c = identityView.getContext();

		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView edTextOne = new TextView(c);
		SpannableStringBuilder headertxt = new SpannableStringBuilder(readable);
		headertxt.append(Html.fromHtml(mandatory ? getManatoryTextMark() : ""));
		edTextOne.setText(headertxt);
		edTextOne.setTag("text");
		edTextOne.setTextAppearance(c, R.style.style_text_view);
		edTextOne.setSingleLine(false);
		// The 200 pixel height is replaced by WRAP_CONTENT. Weights 4, 2 and 2 give the label half
		// the row and the field and the unit label a quarter each.
		LayoutParams by200 = new LinearLayout.LayoutParams(0, 200, 4f);
		by200.height = LayoutParams.WRAP_CONTENT;
		ll.addView(edTextOne, by200);

		mEdit = new EditText(c);
		mEdit.setMaxLines(1);
		mEdit.setSingleLine(true);
		mEdit.setTag(ID_CONTENT);

		if (step != null) {
			// Requires the view's context to be an Activity, since its fragment manager is passed
			// to the focus listener.
			Activity a = (Activity) c;
			FragmentManager fm = a.getFragmentManager();
			LOG.debug("FragmentManager: " + fm);
			// Input type 0 stops typing into the field, which leaves entry to the focus listener.
			mEdit.setInputType(0);
			mEdit.setOnFocusChangeListener(new NumericFocusListener(this, fm));
		} else {
			mEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// TODO: check if we need more flags
		}

		LayoutParams byWeight = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2f);
		mEdit.setLayoutParams(byWeight);
		ll.addView(mEdit);

		if (mandatory) {
			TextViewValidator r = new TextViewValidator(mEdit, Html.fromHtml(String.format(Locale.getDefault(),
					c.getString(R.string.generic_element_mandatory_fail), readable)));
			LOG.debug("Setting numeric element mandatory " + id);
			addInputValidator(r);
		}

		if (limitMin != null && limitMax != null) {
			LOG.debug("Got limits will handle validator");
			// Double.toString renders 40 as "40.0", so both limits pass through stripTrailingZero
			// before going into the message. The validator is also told whether the field is
			// mandatory.
			RangeValidator r = new RangeValidator(mEdit, limitMin, limitMax, Html.fromHtml(String.format(Locale.getDefault(), c.getString(R.string.range_generic_failed), readable,
					StringUtils.stripTrailingZero(limitMin.toString()),
					StringUtils.stripTrailingZero(limitMax.toString()))), mandatory);
			addInputValidator(r);
			LOG.debug("Validators: " + super.listInputValidators());
		}

		LOG.debug("Setting tag: " + id);
		ll.setTag(id);
		TextView edTextTwo = new TextView(c);
		edTextTwo.setText(toLocalizedString(mUnit));
		edTextTwo.setGravity(Gravity.TOP);
		edTextTwo.setTextAppearance(c, R.style.style_text_view);
		edTextTwo.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2f));

		ll.addView(edTextTwo);

		identityView.addView(ll);
		ll.postInvalidate();
		identityView.addView(GuiUtil.createDivider(c));
	}

	@Override
	public void clear() {
		if (mEdit != null) {
			mEdit.setText("");
		}
	}

	@Override
	public void save(Measurement m) {
        LOG.debug("Saving numeric element " + this + " to Measurement: " + m);
        // Requires addTo to have created mEdit; the saved value is the trimmed text, and the unit
        // is passed as the enum's toString.
        m.updCreaDelObservation(id, mEdit.getText().toString().trim(), SourceType.MANUAL, mUnit.toString());
	}

	@Override
	public void setParameter(String... parameter) {
		LOG.debug("Adding parameter to numeric element: "
				+ Arrays.asList(parameter));
		// Parameters are positional: unit, minimum, maximum, step. Reading past the last one given
		// throws IndexOutOfBoundsException, which ends parsing and keeps what was already set, so
		// three parameters leave step null. A bad number or an unknown unit name throws out of the
		// method.
		try { // get the unit, then the limits and the step
			try {
				mUnit = Dimension.valueOf(parameter[0]);
			} catch (Exception e) {
				LOG.debug(parameter[0] + " is not an ISO unit - maybe AIT specific");
				mUnit = VendorDimension.valueOf(parameter[0]);
			}
			LOG.trace("Detected unit: " + mUnit);
			limitMin = Double.valueOf(parameter[1]);
			limitMax = Double.valueOf(parameter[2]);
			step = Double.valueOf(parameter[3]);
		} catch (IndexOutOfBoundsException e) {
			LOG.debug("Done handling parameters: " + e);
		}
	}

	@Override
	public void addTo(ViewGroup identityView, ObservationProfileElement.ElementListener listener) {
		addTo(identityView);
		addDoneBt(identityView, listener);
	}

	@Override
	public void addTo(StringBuilder builder, Map<String, Observation> obs) {
		Observation numericObs = obs.get(id);
		if (numericObs != null) {
			if (!TextUtils.isEmpty(numericObs.getValue())) {
				builder.append(String.format(
						Locale.getDefault(),
						AppContext.getContext().getString(
								R.string.obs_log_numeric_element),
						readable, numericObs.getValue()));

				// get unit from enum
				String unit = null;
				// The stored unit string is looked up by constant name, first as a Dimension and
				// then as a VendorDimension; if neither knows it, the value is logged without a
				// unit.
				try {
					unit = Dimension.valueOf(
							numericObs.getUnit()).getLabel();
				} catch (Exception e) {
					LOG.debug("Unknown 11073 Dim (will retry as AIT Dim): "
							+ numericObs.getUnit());
					try {
						unit = VendorDimension.valueOf(
								numericObs.getUnit()).getLabel();
					} catch (Exception e2) {
						LOG.warn("Unknown AIT Dim: " + numericObs.getUnit());
					}
				}

				if (!TextUtils.isEmpty(unit)) {
					builder.append(unit);
				}
				builder.append("<&nbsp;/><br/>");
			}

		}
	}

}

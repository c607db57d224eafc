package at.ac.valvorix.commons.bradatec.observationprofile;

import android.view.ViewGroup;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;

import java.util.Map;

/**
 * HiddenElement extends the SingleLineTextElement class and overrides its addTo, clear and save
 * methods with empty bodies, thus the content will not be shown to the user.
 *
 */
public class HiddenElement extends SingleLineTextElement {

	public HiddenElement(String id, CharSequence readable, boolean mandatory) {
		super(id, readable, mandatory);
	}

	/**
	 * Adds no view, so the value is never shown to the user.
	 */
	@Override
	public void addTo(ViewGroup identityView) {
		// does nothing
	}

	@Override
	public void clear() {
		// does nothing
	}

	@Override
	public void addTo(ViewGroup identityView, ElementListener listener) {
		// does nothing
	}

	/**
	 * Writes no observation, so this element never adds data to a measurement.
	 */
	@Override
	public void save(Measurement m) {
		// does nothing
	}

	/**
	 * Adds nothing to the log text.
	 */
	@Override
	public void addTo(StringBuilder builder, Map<String, Observation> obs) {
		// does nothing
	}

}

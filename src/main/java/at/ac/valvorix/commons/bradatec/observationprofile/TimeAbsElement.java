/*
 * Stands for an element the profile leaves out of both the built page and the log text, since both
 * addTo variants only write a debug message. The remaining operations are inherited unchanged from
 * ObservationProfileElement.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.view.ViewGroup;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeAbsElement extends ObservationProfileElement {

    private static final Logger LOG = LoggerFactory.getLogger(TimeAbsElement.class);

    public TimeAbsElement(String id, CharSequence readable, boolean mandatory) {
        super(id, readable, mandatory);
        LOG.debug("Creating TimeAbsElement: " + id);
    }

    @Override
    public void addTo(ViewGroup viewGroup) {
        // No views are added, so neither a validator nor a divider is created for this element.
        LOG.debug("Ignoring adding time abs element to content, since we _always_ have it present.");

    }

    @Override
    public void addTo(StringBuilder sb,
            Map<String, Observation> measurementHelper) {
        LOG.debug("Ignoring adding time abs element to string representation, since we handle it in a different column");
    }
}

/*
 * A predicate that decides whether one measurement passes.
 */
package at.ac.valvorix.commons.measurement.constraints;

import at.ac.valvorix.commons.measurement.Measurement;

public interface MeasurementConstraint {
    public boolean matches(Measurement measurement);
}

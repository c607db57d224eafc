/*
 * Marks measurements that fail a constraint as discarded rather than removing them. A copy of the
 * given list is held, and each filter call checks every held measurement against one constraint
 * and sets DISCARD validity on failures. Each call returns the same filter, so calls can be
 * chained before getMeasurements reads the result.
 */
package at.ac.valvorix.commons.measurement.constraints;

import at.ac.valvorix.commons.measurement.Measurement;

import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstraintFilter {

    private static final Logger log = LoggerFactory.getLogger(ConstraintFilter.class);
    private final ArrayList<Measurement> measurements = new ArrayList<>();


    private ConstraintFilter(List<Measurement> measurements) {
        this.measurements.addAll(measurements);
    }

    public static ConstraintFilter of(List<Measurement> measurements) {

        // A null list yields an empty filter, so filter and getMeasurements never see null.
        return new ConstraintFilter((measurements != null) ? measurements : Collections.<Measurement>emptyList());
    }

    public ConstraintFilter filter(MeasurementConstraint constraint) {

        if (constraint != null) {

            log.debug("checking validity for: {}", constraint);

            for (Measurement msmt : measurements) {
                if (!constraint.matches(msmt)) {
                    msmt.setValidity(SyncContract.ReviewAction.DISCARD);
                    log.info("Discarding msmt, since constraint is not met: {}", msmt);
                }
            }
        }
        return this;
    }

    public List<Measurement> getMeasurements() {

        return measurements;
    }
}

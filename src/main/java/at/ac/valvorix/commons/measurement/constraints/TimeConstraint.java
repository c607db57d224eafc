/*
 * Accepts measurements whose absolute time attribute lies within a window fixed when the
 * constraint is created, from 31 days before to one hour after. Measurements without a parseable
 * time pass.
 */
package at.ac.valvorix.commons.measurement.constraints;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.Measurement;

import app.nomenclature.ObservationCode;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeConstraint implements MeasurementConstraint {

    private static final String timeAttribute = ObservationCode.MDC_ATTR_TIME_ABS.toString();
    private static final Logger log = LoggerFactory.getLogger(TimeConstraint.class);
    private static final Iso8601Utils dateParser = Iso8601Utils.getInstance();
    /**
     * The long literal keeps the product in long: 31 days is 2,678,400,000 ms, which is beyond the
     * int maximum of 2,147,483,647.
     */
    private final Date earliest = new Date(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000); // 31 days
    private final Date latest = new Date(System.currentTimeMillis() + 60 * 60 * 1000); // in 1 hour

    private TimeConstraint() {
    }

    public static MeasurementConstraint create() {
        return new TimeConstraint();
    }


    @Override
    public String toString() {
        return "Measurement time constraint @ " + Integer.toHexString(System.identityHashCode(this));
    }


    @Override
    public boolean matches(final Measurement measurement) {

        String dateTimeString = measurement.getValue(timeAttribute);
        final Date dateTime = dateParser.parseDate(dateTimeString);

        // Both bounds are inclusive, since before and after are strict, and a null parse result
        // counts as a match.
        return dateTime == null || !(dateTime.before(earliest) || dateTime.after(latest));
    }
}

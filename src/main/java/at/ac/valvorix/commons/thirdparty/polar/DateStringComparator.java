/*
 * Orders ISO 8601 date strings chronologically by parsing both sides with the shared Iso8601Utils
 * instance and comparing the resulting Date objects.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;

import java.util.Comparator;
import java.util.Date;

class DateStringComparator
        implements Comparator<String> {

    final PolarIntegration reader;

    DateStringComparator(PolarIntegration polarReader) {
        reader = polarReader;
    }

    @Override
    public int compare(String lhs, String rhs) {
        Iso8601Utils isoUtils = Iso8601Utils.getInstance();

        Date lDate = isoUtils.parseDate(lhs);
        Date rDate = isoUtils.parseDate(rhs);

        // The before and after tests yield exactly -1, 0 or 1, so equal instants written in
        // different string forms compare as 0.
        if (lDate.before(rDate)) {
            return -1;
        }
        if (lDate.after(rDate)) {
            return 1;
        }
        return 0;
    }
}

/*
 * Rejects a date-time that lies too far in the future compared with Clock.now(). On failure it
 * logs, builds a localized message from the formatted timestamp, sets the error on the PocDateTime
 * and returns that message; otherwise it clears the error. A null dateTime always passes.
 */
package at.ac.valvorix.commons.gui.validation;

import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.gui.PocDateTime;
import at.ac.valvorix.commons.gui.TimeFormatter;
import app.bradatec.config.AppContext;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(DateTimeValidator.class);

    private final PocDateTime dateTime;

    public DateTimeValidator(PocDateTime dateTime) {
        super();
        this.dateTime = dateTime;
    }

    @Override
    public Collection<CharSequence> validate() {
        Collection<CharSequence> errorMessages = new ArrayList<>();

        if (dateTime != null) {
            // Allows up to 55 minutes ahead: 55 * 60 * 1000 = 3,300,000 ms. A value exactly that
            // far ahead still passes, while one millisecond more fails.
            if (dateTime.getMillis() > Clock.now() + (55 * 60 * 1000L)) {
                logger.warn(dateTime.getTimestamp() + " is in future");
                TimeFormatter fmt = TimeFormatter.getInstance();
                String msg = AppContext.getContext().getResources().getString(R.string.range_datetime_future,
                        fmt.formatTimestamp(dateTime.getTimestamp()));
                // The cast picks the CharSequence overload of setError.
                dateTime.setError((CharSequence) msg);
                errorMessages.add(msg);
            } else {
                dateTime.setError((CharSequence) null);
            }

        }
        return errorMessages;
    }

}

/*
 * Checks that an EditText holds a number within an inclusive range. Text that does not parse
 * fails. An empty field fails only when the validator is mandatory; otherwise it passes and the
 * parent's background is reset. Each outcome either sets the message on the field or clears it.
 */
package at.ac.valvorix.commons.gui.validation;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RangeValidator implements Validator {

    private final EditText field;
    private final double min;
    private final double max;
    private final CharSequence message;
    private final boolean mandatory;

    /**
     * min and max are both allowed values. The message is returned unchanged as the single error
     * entry.
     */
    public RangeValidator(EditText field, double min, double max, CharSequence message, boolean mandatory) {
        super();
        this.field = field;

        this.min = min;
        this.max = max;

        this.message = message;

        this.mandatory = mandatory;

    }

    /**
     * Non-mandatory variant: an empty field passes.
     */
    public RangeValidator(EditText field, double min, double max, String message) {
        this(field, min, max, message, false);
    }

    @Override
    public String toString() {
        return String.format("RangeChecker: '%s' is in range [%s,%s], mandatory: %b", field.getText(), min, max,
                mandatory);
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> msgCollector = new ArrayList<>();

        String input = field.getText().toString();

        // Only the exact empty string counts as empty; whitespace is left to parseDouble, which
        // trims it.
        if (!input.isEmpty()) {

            try {
                double number = Double.parseDouble(input);

                // With min 30 and max 300, the input "25" fails, while "30" and "300" both pass.
                // Double.compare also orders NaN above every number, so "NaN" fails against max.
                if (Double.compare(number, min) < 0 || Double.compare(max, number) < 0) {
                    msgCollector.add(message);
                    field.setError(message);
                } else {
                    field.setError(null);
                }
            } catch (NumberFormatException nfe) {
                // Non-numeric text such as "abc" uses the same message as an out-of-range value.
                msgCollector.add(message);
                field.setError(message);
            }
        } else {
            // A mandatory empty field fails without changing the parent background.
            if (mandatory) {
                msgCollector.add(message);
                field.setError(message);
            } else {
                // resetting error screen for elements non-mandatory
                ((View) field.getParent()).setBackgroundResource(0);
                field.setError(null);
            }
        }

        return msgCollector;
    }

}

/*
 * Requires the number in the first field to be at least the number in the second. Empty fields are
 * read as 0, and input that does not parse is a failure. The error is always set on both fields
 * together, so the pair is flagged as one.
 */
package at.ac.valvorix.commons.gui.validation;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberOrderValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(NumberOrderValidator.class);

    private final EditText first;
    private final EditText second;
    private final String message;

    public NumberOrderValidator(EditText first, EditText second, String message) {
        super();
        this.first = first;
        this.second = second;
        this.message = message;
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> msgCollection = new ArrayList<>();

        String firstString = first.getText().toString();
        String secondString = second.getText().toString();

        // Treating empty as "0" keeps a blank field from causing a NumberFormatException.
        firstString = firstString.isEmpty() ? "0" : firstString;
        secondString = secondString.isEmpty() ? "0" : secondString;

        try {
            double firstValue = Double.parseDouble(firstString);
            double secondValue = Double.parseDouble(secondString);

            // When both values are zero, the check is skipped and earlier errors stay. For
            // example, both fields empty gives 0 and 0.
            if (firstValue != 0 || secondValue != 0) {
                // Fails only when first is strictly less than second. For example, first 5 and
                // second 10 fail, 10 and 10 pass, and second left empty (0) with first 7 passes.
                if (Double.compare(firstValue, secondValue) < 0) {
                    msgCollection.add(message);
                    first.setError(message);
                    second.setError(message);
                } else {
                    first.setError(null);
                    second.setError(null);
                }
            }

        } catch (NumberFormatException e) {
            // Both fields get the message, because it is not known which one failed to parse.
            logger.error("Couldn't understand number in comparator checker: " + e);
            msgCollection.add(message);
            first.setError(message);
            second.setError(message);
        }

        return msgCollection;
    }

}

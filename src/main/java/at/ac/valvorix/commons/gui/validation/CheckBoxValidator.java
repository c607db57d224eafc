/*
 * Requires at least one of a fixed set of checkboxes to be checked. validate() returns the message
 * once when none is checked and sets that same error on every box; otherwise it clears the error
 * on every box. A null or empty array makes every validation pass.
 */
package at.ac.valvorix.commons.gui.validation;

import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckBoxValidator implements Validator {
    private static final Logger logger = LoggerFactory.getLogger(CheckBoxValidator.class);

    private final CheckBox[] boxes;
    private final CharSequence message;
    private final boolean allowAll;

    public CheckBoxValidator(CheckBox[] boxes, CharSequence message) {
        super();

        // Decided once here, so validate() never iterates a null array.
        if (boxes == null || boxes.length == 0) {
            logger.warn("Didn't get any checkboxes for validation - I will always pass");
            allowAll = true;
        } else {
            allowAll = false;
        }

        this.message = message;
        this.boxes = boxes;
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> msgCollector = new ArrayList<>();

        if (!allowAll) {

            boolean oneChecked = false;

            // Stops at the first checked box; one checked box is enough to pass.
            for (CheckBox cb : boxes) {
                if (cb.isChecked()) {
                    oneChecked = true;
                    break;
                }
            }

            // The message is added to the result only once, even though each box shows the error.
            if (!oneChecked) {
                msgCollector.add(message);
                // showing error messages
                for (CheckBox cb : boxes) {
                    cb.setError(message);
                }
            } else {
                // Clears errors left over from an earlier failed validation.
                for (CheckBox cb : boxes) {
                    cb.setError(null);
                }
            }
        }

        return msgCollector;
    }
}

/*
 * Requires a single-choice ListView to have a checked item. A missing selection swaps in a failure
 * background and returns the message; a selection removes the background.
 */
package at.ac.valvorix.commons.gui.validation;

import android.widget.ListView;

import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListSelectionValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(ListSelectionValidator.class);

    private final ListView list;
    private final String message;

    /**
     * Fails fast on a null list or a list not in CHOICE_MODE_SINGLE, because
     * getCheckedItemPosition() is only meaningful for single choice.
     */
    public ListSelectionValidator(ListView list, String message) {
        if (list == null) {
            throw new IllegalArgumentException("Must not validate an null list for emptyness!");
        }

        if (list.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
            throw new IllegalArgumentException("The list is not in mode CHOICE_MODE_SINGLE");
        }

        this.message = message;
        this.list = list;
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> result = new ArrayList<>();

        logger.debug("Checked item position: " + list.getCheckedItemPosition());

        // INVALID_POSITION means nothing is checked.
        if (list.getCheckedItemPosition() == ListView.INVALID_POSITION) {
            list.setBackgroundResource(R.drawable.validation_failed_background);
            result.add(message);
        } else {
            // Resource 0 removes the background, which also drops any earlier failure marker.
            list.setBackgroundResource(0);
        }

        return result;
    }

}

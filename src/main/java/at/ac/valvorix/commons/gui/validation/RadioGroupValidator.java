/*
 * Requires one button of a RadioGroup to be selected. On failure it sets the message on every
 * RadioButton child and installs a click listener that clears the errors again. A child that is
 * not a RadioButton is logged and skipped.
 */
package at.ac.valvorix.commons.gui.validation;

import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioGroupValidator implements Validator {

    static final Logger logger = LoggerFactory.getLogger(RadioGroupValidator.class);

    private final CharSequence message;
    private final RadioGroup group;

    public RadioGroupValidator(RadioGroup group, CharSequence message) {
        super();
        this.message = message;
        this.group = group;
    }

    @Override
    public Collection<CharSequence> validate() {

        // getCheckedRadioButtonId() returns -1 when no button in the group is selected.
        List<CharSequence> msgCollector = new ArrayList<>();

        // showing error messages
        if (group.getCheckedRadioButtonId() == -1) {
            msgCollector.add(message);
            showError(message);
        } else {
            showError(null);
        }

        return msgCollector;
    }

    /**
     * A null or empty message clears the errors. Package-private so that RadioClearListener can
     * call it.
     */
    final void showError(CharSequence msg) {
        boolean error = !TextUtils.isEmpty(msg);

        for (int i = 0; i < group.getChildCount(); i++) {
            try {
                RadioButton ed = (RadioButton) group.getChildAt(i);

                ed.setError(msg);
                if (error) {
                    // setOnClickListener replaces whatever listener the button had, and a new one
                    // is attached each time an error is shown.
                    ed.setOnClickListener(new RadioClearListener(this));
                }
            } catch (ClassCastException e) {
                logger.error("Couldn't set Error msg, since the element is not a radio button: " + msg);
            }
        }
    }
}

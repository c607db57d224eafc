/*
 * Requires at least one ToggleButton inside a LinearLayout to be checked. Children of other types
 * are ignored when checking. On failure it sets the message on the buttons and installs click
 * listeners that clear the errors again.
 */
package at.ac.valvorix.commons.gui.validation;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleGroupValidator implements Validator {

    static final Logger logger = LoggerFactory.getLogger(ToggleGroupValidator.class);

    private LinearLayout group;
    private CharSequence message;

    public ToggleGroupValidator(LinearLayout group, CharSequence message) {
        this.message = message;
        this.group = group;
    }

    @Override
    public Collection<CharSequence> validate() {

        List<CharSequence> msgCollector = new ArrayList<>();

        boolean anyPressed = false;

        // Stops at the first checked toggle; one is enough to pass.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            if (child instanceof ToggleButton) {
                ToggleButton button = (ToggleButton) child;

                if (button.isChecked()) {
                    anyPressed = true;
                    break;
                }
            }
        }

        // showing error if requested as well
        if (anyPressed) {
            showError(null);
        } else {
            showError(message);
            msgCollector.add(message); // only one
        }

        return msgCollector;
    }

    /**
     * Casts every child. Children that are not ToggleButtons throw a ClassCastException, which is
     * logged and skipped. A null or empty message clears the errors. Package-private so that
     * ToggleClearListener can call it.
     */
    final void showError(CharSequence msg) {
        boolean error = !TextUtils.isEmpty(msg);

        for (int i = 0; i < group.getChildCount(); i++) {
            try {
                ToggleButton ed = (ToggleButton) group.getChildAt(i);

                ed.setError(msg);
                if (error) {
                    // Replaces any click listener already on the button.
                    ed.setOnClickListener(new ToggleClearListener(this));
                }
            } catch (ClassCastException e) {
                logger.error("Couldn't set Error msg, since the element is not a toggle button: " + msg);
            }
        }
    }
}

/*
 * Requires a TextView to hold some text. The constructor attaches an ErrorClearingWatcher so the
 * error disappears on the next edit. validate() sets or clears the error and, on success, also
 * removes the parent's background.
 */
package at.ac.valvorix.commons.gui.validation;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextViewValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(TextViewValidator.class);


    private final TextView view;
    private final CharSequence message;

    /**
     * Rejects a null view up front, since validate() and the watcher both use it without checking.
     */
    public TextViewValidator(TextView view, CharSequence message) {
        super();

        if (view == null) {
            throw new IllegalArgumentException("Must not validate a NULL TextView");
        }

        this.view = view;
        this.message = message;

        // adding error clearing watcher
        this.view.addTextChangedListener(new ErrorClearingWatcher(this.view));
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> result = new ArrayList<>();

        // length() is 0 for empty text; any character, including whitespace, passes.
        if (view.getText() == null || view.length() == 0) {
            result.add(message);
            view.setError(message);
        } else {
            // clearing the parent's background
            ((View) view.getParent()).setBackgroundResource(0);
            view.setError(null);
        }

        return result;
    }
}

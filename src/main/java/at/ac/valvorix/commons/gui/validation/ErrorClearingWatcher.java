/*
 * Text watcher that removes the error from its TextView once the text has changed. The other two
 * callbacks only log.
 */
package at.ac.valvorix.commons.gui.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ErrorClearingWatcher implements TextWatcher {

    private static final Logger logger = LoggerFactory.getLogger(ErrorClearingWatcher.class);

    private final TextView view;

    public ErrorClearingWatcher(TextView view) {
        this.view = view;
    }

    /**
     * Runs after every edit, so the error goes away at the first keystroke, including one that
     * empties the field.
     */
    @Override
    public void afterTextChanged(Editable s) {
        view.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        logger.debug("beforeTextChanged");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        logger.debug("onTextChanged");
    }

}

/*
 * Clicks the given button when the soft keyboard reports its Done action, so finishing text entry
 * has the same effect as tapping the button.
 */
package at.ac.valvorix.commons.droid.util.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImeDoneClickListener implements TextView.OnEditorActionListener {

    private static final Logger log = LoggerFactory.getLogger(ImeDoneClickListener.class);

    private final Button button;

    /**
     * A null button is rejected here, so onEditorAction can click without a check.
     */
    public ImeDoneClickListener(final Button button) {
        if (button == null) {
            throw new IllegalArgumentException("Must not handle a NULL button to be clicked");
        }

        this.button = button;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        log.debug("Editor action: " + actionId + " KeyEvent: " + event);

        boolean handled = false;

        // Any other action returns false, leaving it to the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            button.performClick();
            handled = true;
        }

        return handled;
    }
}

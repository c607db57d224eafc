/*
 * A DialogFragment whose pauseDialog and resumeDialog run the fragment's pause and resume steps
 * and notify the shared DialogDispatcher; a pause clears the dispatcher's current dialog and shows
 * the next queued one.
 */
package at.ac.valvorix.commons.droid.gui;

import android.app.DialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChainableDialogFragment extends DialogFragment {

    private static final Logger LOG = LoggerFactory.getLogger(ChainableDialogFragment.class);

    final DialogDispatcher dispatcher = DialogDispatcher.getInstance();


    public void pauseDialog(String id) {
        LOG.debug("onPause: {}", id);
        super.onPause();
        dispatcher.onDialogPause(id);
    }

    public void resumeDialog(String id) {
        LOG.debug("onResume: {}", id);
        super.onResume();
        dispatcher.onDialogResume(id);
    }
}

package at.ac.valvorix.commons.droid.gui;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that shows one dialog at a time and queues the rest.
 */
public class DialogDispatcher implements DialogEvents {

    private static final Logger LOG = LoggerFactory.getLogger(DialogDispatcher.class);
    private static final DialogDispatcher INSTANCE = new DialogDispatcher();

    /**
     * Holds at most 10 pending dialogs. add throws IllegalStateException when the queue is full.
     */
    private final BlockingQueue<Runnable> pendingDialogs = new ArrayBlockingQueue<>(10);
    /**
     * Non-null while a dialog counts as visible. A Runnable's toString() serves as its id.
     */
    private volatile String currentDialog;

    private DialogDispatcher() {
    }

    public static DialogDispatcher getInstance() {
        LOG.debug("DlgDispatcher.getInstance: " + System.identityHashCode(INSTANCE));
        return INSTANCE;
    }

    /**
     * Simple method containing the logic for showing the next dialog in the queue
     */
    private void showNextDialog() {
        LOG.debug("DlgDispatcher.next");

        Runnable toShow = pendingDialogs.poll();

        if (toShow != null) {
            currentDialog = toShow.toString(); // the Runnable's toString identifies the dialog
            LOG.info("Showing: {} / {}", toShow, currentDialog);
            try {
                toShow.run();
            } catch (IllegalStateException e) {
                LOG.error("Couldn't show dialog {} (host not active)", currentDialog);
                currentDialog = null;
            }
        } else {
            LOG.debug("No more dialogs to display");
            currentDialog = null;
        }
    }


    public synchronized void onDialogResume(String what) {
        // called by the fragment when it is resumed; only logged

        LOG.debug("DlgDispatcher.onDlgResume: {} / {}", what, currentDialog);
    }


    public synchronized void showDialog(Runnable startDialog) {

        LOG.debug("DlgDispatcher.show " + startDialog);

        if (startDialog != null) {

            pendingDialogs.add(startDialog);

            // show right away if no dialog is visible, otherwise it stays queued
            if (currentDialog == null) {
                LOG.debug("No dialog currently visible - will show next (this) one");
                showNextDialog();
            } else {
                LOG.warn("{} is visible - queuing {}", currentDialog, startDialog.toString());
            }
        }
    }

    /**
     * Clears all pending dialogs and resets the currently visible one.
     */
    public synchronized void release() {
        LOG.debug("DlgDispatcher.release");

        if(!pendingDialogs.isEmpty()) {
            LOG.warn("There are still dialogs to be displayed ");
        }

        // do NOT iterate and invoke the next dialog - release is supposed to handle
        // closing the dialog / cleaning up
        pendingDialogs.clear();
        LOG.debug("Dialog queue cleared");
        currentDialog = null;
    }

    /**
     * A pause of any dialog advances the queue, because the name is not compared with the current
     * one.
     */
    public synchronized void onDialogPause(String what) {
        LOG.debug("DlgDispatcher.onDlgPause: " + what);
        currentDialog = null;
        showNextDialog();
    }
}

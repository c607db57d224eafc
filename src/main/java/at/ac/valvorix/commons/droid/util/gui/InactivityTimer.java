package at.ac.valvorix.commons.droid.util.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.GuiUtil;

import app.resources.DrawableRes;
import app.resources.StringIds;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer that tracks the users inactivity state and takes appropriate action if inactivity timeout
 * has been exceeded.
 * <p>
 * This is a singleton.
 */
public class InactivityTimer {

    final static Logger log = LoggerFactory.getLogger(InactivityTimer.class);

    /** Activity that is started in a new, cleared task and finishes itself when it has been
     * started for an auto close. */
    public static final class ExitActivity extends Activity {

        /**
         * Finishes only when the intent carries the auto close extra set to true. A missing extra
         * counts as false, so a normal launch leaves the activity open.
         */
        private void finishIfAutoClosed() {
            final Intent intent = getIntent();

            log.debug("Got intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
            if (intent != null) {
                if (intent.getBooleanExtra(
                    "at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", false)) {
                    log.debug("Closing myself");
                    this.setIntent(intent);
                    finish();
                }
            }
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            log.debug("onCreate");
            finishIfAutoClosed();
        }

        @Override
        protected void onNewIntent(final Intent intent) {
            super.onNewIntent(intent);
            // Replaces the stored intent so that finishIfAutoClosed reads the newly delivered one
            // instead of the intent the activity was first created with.
            setIntent(intent);
            finishIfAutoClosed();
        }
    }

    /**
     * Listener notified if an app has been closed due to user inactivity.
     * <em>Activities must implement this interface if they want to get notified.</em>
     */
    public interface AppFinishListener {

        /**
         * Called when an app has been finished cause user inactivity
         */
        void onAppFinish();
    }

    /**
     * Confirmation dialog shown after the inactivity delay. An AutoClickTask clicks its OK button
     * when the countdown runs out, and Cancel resumes inactivity timing.
     */
    public static class ConfirmExitDialogFragment extends DialogFragment {

        GuiUtil guiUtil;
        AutoClickTask autoCommitTask;

        public static String fragmentTag = InactivityTimer.ConfirmExitDialogFragment.class.getName();

        /**
         * Bundle key under which the remaining countdown survives recreation of this fragment.
         */
        private final String remainingSecondsKey =
            InactivityTimer.ConfirmExitDialogFragment.class.getName() + ".remainingseconds";

        private Integer remainingSeconds;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            log.debug("onCreate");
            guiUtil = GuiUtil.create();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Activity currentActivity = getActivity();
            log.debug("onCreateDialog: " + currentActivity);
            // If a saved instance state exists restore remaining seconds - else the task and
            // dlg will do from scratch
            if (savedInstanceState != null) {
                log.debug("onCreateDlg.hasRemainingSeconds: " +
                    savedInstanceState.containsKey(remainingSecondsKey));
                // Stays null without saved state, which onResume treats as a fresh countdown.
                remainingSeconds = (Integer) savedInstanceState.get(remainingSecondsKey);
                log.debug("Remaining seconds: " + remainingSeconds);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setCancelable(true);
            builder.setIcon(DrawableRes.timer_74x74);
            builder.setTitle(StringIds.autoclose_dlg_title);
            builder.setMessage(StringIds.autoclose_dlg_message);
            builder.setPositiveButton(android.R.string.ok,
                new ExitClickListener(this, currentActivity));
            builder.setNegativeButton(android.R.string.cancel,
                new ResumeClickListener(this, currentActivity));

            final AlertDialog alert = builder.create();
            PiwikAnalytics.trackEvent("Inactivity", "InactivityDialog");

            return alert;
        }

        @Override
        public void onPause() {
            super.onPause();
            log.debug("onPause");
            // Pausing stops the countdown so OK is not clicked while the fragment is in the
            // background. onResume then starts a new task.
            if (autoCommitTask != null) {
                log.debug("We do have a pending autoCommit");
                guiUtil.cancelAutoCommit(autoCommitTask);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            log.debug("onResume");
            // The dialog built in onCreateDialog. Its positive button is the one the countdown
            // clicks.
            final AlertDialog d = (AlertDialog) getDialog();
            final Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);

            // Cancel a still running task first
            if (autoCommitTask != null) {
                log.debug("Cancelling a current auto commit first before starting the new one");
                autoCommitTask.cancel(true);
            }

            // Start the auto commit task, resuming from the saved remaining seconds if there are any
            if (remainingSeconds != null) {
                log.debug("We got remaining seconds - starting from " + remainingSeconds);
                // The saved value is in seconds and the task takes milliseconds, so 12 seconds
                // becomes 12000L.
                autoCommitTask = guiUtil.startAutoCommit(ok, remainingSeconds * 1000L);
            } else {
                log.debug("This is a fresh start");
                autoCommitTask = guiUtil.startAutoCommit(ok);
            }
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            log.debug("Remaining seconds in autoclick task:" +
                autoCommitTask.getRemainingSeconds());
            // Stored as whole seconds and read back in onCreateDialog.
            outState.putInt(remainingSecondsKey, autoCommitTask.getRemainingSeconds());
        }
    }

    /** Inactivity interval in milliseconds after which it is assumed that the UI is not used anymore. */
    private static long delay = ApplicationConfigPreferences.getUiTimeout();

    /**
     * A Handler built without a Looper binds to the looper of the thread that loads this class, so
     * messages are handled on that thread.
     */
    private static final Handler handler = new AutoCloseHandler();
    /**
     * Updated on every onUserActivity call. The auto close dialog is shown on this activity.
     */
    public  static Activity lastActivity = null;        // The last visible activity on user input
    private static final InactivityTimer instance = new InactivityTimer();

    private InactivityTimer() {
        // prevents instantiation
    }

    public static InactivityTimer getInstance() {
        return instance;
    }

    /**
     * Removes all pending inactivity messages so that no auto close is triggered by them.
     */
    public void cancelTimer() {
        // Currently collected timer events
        handler.removeMessages(1);
    }

    /**
     * Setter to overwrite the default timeout interval that has been derived from the application
     * config.
     * @param timeout Time in milliseconds without user interaction after which the user is
     * considered inactive.
     */
    public static void setDelay(long timeout) {
        // Takes effect on the next onUserActivity call. A message already posted keeps its old
        // delay.
        delay = timeout;
    }

    /**
     * Indicates user activity.
     */
    public void onUserActivity(Activity currentActivity) {
        log.trace(String.format(Locale.US, "** user activity detected in %s ** - delay: %d",
            currentActivity.getClass().getName(), delay));
        // Removing before posting keeps at most one pending message with what 1. Each user action
        // therefore restarts the full delay instead of stacking timeouts.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);
        lastActivity = currentActivity;
    }

    private static final class AutoCloseHandler extends Handler {

        public AutoCloseHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Must match the what value used by onUserActivity and cancelTimer.
            final int MESSAGE_FINISH_APP = 1;

            log.debug("Got message " + msg);
            if (msg.what == MESSAGE_FINISH_APP) {
                log.info("will perform auto close operation");
                log.debug("Activity " + lastActivity);

                // Cancel *all* pending messages so that only one auto close is performed at a
                // time - the last activity is set whenever a message gets posted
                instance.cancelTimer();

                FragmentTransaction fragTransaction =
                    lastActivity.getFragmentManager().beginTransaction();
                final Fragment prev = lastActivity.getFragmentManager().
                    findFragmentByTag(InactivityTimer.ConfirmExitDialogFragment.fragmentTag);
                // A dialog still registered under the same tag is removed, so only one
                // confirmation dialog exists at a time.
                if (prev != null) {
                    log.debug("Previous: " + prev);
                    fragTransaction.remove(prev);
                }
                // Fragment transactions throw IllegalStateException once the activity state has
                // been saved. In that case no dialog is shown and only a warning is logged.
                try {
                    final InactivityTimer.ConfirmExitDialogFragment newFrag =
                        new InactivityTimer.ConfirmExitDialogFragment();

                    // show commits its own transaction. The removal of the previous dialog is
                    // committed separately afterwards.
                    newFrag.show(lastActivity.getFragmentManager(),
                        InactivityTimer.ConfirmExitDialogFragment.fragmentTag);
                    fragTransaction.commit();
                } catch (IllegalStateException ignored) {
                    // If we try to close again a 'closed' app - will ignore it here...
                    log.warn("Closing an already closed app via inactivity timer");
                }
            }
        }
    }
}

/*
 * Handles the exit choice of the inactivity dialog. It stops the dialog's countdown and starts
 * InactivityTimer.ExitActivity in a new cleared task with the auto-close extra, so that activity
 * finishes itself. It then closes the dialog, finishes the activity it was built with, and calls
 * onAppFinish if that activity is an AppFinishListener.
 */
package at.ac.valvorix.commons.droid.util.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class ExitClickListener implements DialogInterface.OnClickListener {

    final InactivityTimer.ConfirmExitDialogFragment fragment;
    final Activity activity;

    ExitClickListener(final InactivityTimer.ConfirmExitDialogFragment fragment, final Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        PiwikAnalytics.trackEvent("Inactivity", "InactivityExit");
        dialog.dismiss();

        // Stop the running auto click task
        fragment.guiUtil.cancelAutoCommit(fragment.autoCommitTask);

        // Start the exit activity in a new, cleared task so that the back stack gets dropped
        final Intent closeTemp = new Intent(activity,
            InactivityTimer.ExitActivity.class);

        closeTemp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
            Intent.FLAG_ACTIVITY_NEW_TASK);
        // ExitActivity checks this exact key and finishes itself only when its value is true.
        closeTemp.putExtra("at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", true);

        fragment.startActivity(closeTemp);
        fragment.dismiss();

        // Notify activities that implement AppFinishListener
        activity.finish();

        // An activity that does not implement AppFinishListener raises ClassCastException here,
        // which is only logged.
        try {
            ((InactivityTimer.AppFinishListener) activity).onAppFinish();
        } catch (ClassCastException cce) {
            InactivityTimer.log.warn("Activity is not an AppFinishListener - " +
                "won't notify via callback");
        }
    }
}

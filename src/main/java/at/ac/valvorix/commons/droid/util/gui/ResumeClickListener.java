/*
 * Handles the resume choice of the inactivity dialog by stopping its countdown and restarting the
 * inactivity timer for the activity it was built with.
 */
package at.ac.valvorix.commons.droid.util.gui;

import android.app.Activity;
import android.content.DialogInterface;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class ResumeClickListener implements DialogInterface.OnClickListener {

    final InactivityTimer.ConfirmExitDialogFragment fragment;
    final Activity activity;

    ResumeClickListener(final InactivityTimer.ConfirmExitDialogFragment fragment, final Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        PiwikAnalytics.trackEvent("Inactivity", "InactivityResume");
        dialog.dismiss();
        fragment.guiUtil.cancelAutoCommit(fragment.autoCommitTask);
        // This drops any pending inactivity message and posts a new one after the configured
        // delay, so the dialog can appear again.
        InactivityTimer.getInstance().onUserActivity(activity);
    }
}

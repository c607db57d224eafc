/*
 * Runnable that starts the inactivity timer's exit activity from the profile receiver's activity,
 * passing true under the timer's autoclose extra key.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;

import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;

class InactivityExitRunnable implements Runnable {

    InactivityExitRunnable(final SinglePageQuestionairActivity.ProfileLoadReceiver  p) {
	owner = p;
    }

    final SinglePageQuestionairActivity.ProfileLoadReceiver owner;

    @Override
    public void run() {
	final Intent intent = new Intent(owner.activity,
		InactivityTimer.ExitActivity.class);
	// NEW_TASK together with CLEAR_TASK empties the target task before the exit activity starts,
	// so it ends up alone in that task.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	intent.putExtra("at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", true);
	owner.activity.startActivity(intent);
    }

}

/*
 * When the completion dialog is dismissed, cancels its auto-commit task through the activity's GUI
 * utility and then finishes the questionnaire activity, which it reaches through the owning
 * runnable's host.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

class FinishOnDismissListener implements OnDismissListener {

	final DoneDialogRunnable owner;
	final AutoClickTask dismissHandler;
	
	FinishOnDismissListener(DoneDialogRunnable doneDialogRunnable, AutoClickTask task) {
		this.owner = doneDialogRunnable;
		dismissHandler = task;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.host.activity.guiUtil.cancelAutoCommit(dismissHandler);
		owner.host.activity.finish();
	}		
}

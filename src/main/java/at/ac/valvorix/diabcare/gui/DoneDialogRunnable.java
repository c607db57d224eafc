/*
 * Shows the questionnaire's non-cancelable completion dialog on the host activity and starts an
 * auto-commit on its OK button. It hands that task to a dismiss listener, which cancels it and
 * finishes the activity.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.herzmobil2.R;

class DoneDialogRunnable implements Runnable {
	final MultiQTopicQuestionairActivity.SaveResultHandler host;
	
	DoneDialogRunnable(MultiQTopicQuestionairActivity.SaveResultHandler host) {
		this.host = host;
	}

	@Override
	public void run() {
		AlertDialog dialog = new AlertDialog.Builder(host.activity)
		.setCancelable(false)
		.setTitle(R.string.multi_q_topic_questionair_done_title)
		.setIcon(R.drawable.dialog_ok_apply_6_64x64)
		.setMessage(R.string.multi_q_topic_questionair_done)


		.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
		.show();

		// The positive button exists only after show(), so the auto-commit is wired up afterwards.
		final Button dialogOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);		
		final AutoClickTask dismissHandler = host.activity.guiUtil.startAutoCommit(dialogOk);
		dialog.setOnDismissListener(new FinishOnDismissListener(this, dismissHandler));
	}
}

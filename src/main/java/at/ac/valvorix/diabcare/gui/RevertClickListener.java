/*
 * On a click, shows a cancelable warning dialog before any revert. Only its positive button gets a
 * listener, built from this one, so cancelling or dismissing the dialog closes it without running
 * that listener.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.view.View;

import at.ac.valvorix.herzmobil2.R;

class RevertClickListener implements View.OnClickListener {

	final MultiQTopicQuestionairActivity activity;

	RevertClickListener(MultiQTopicQuestionairActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MultiQTopicQuestionairActivity.logger.debug("Requested to revert questionair");
		new AlertDialog.Builder(activity)
				.setCancelable(true)
				.setIcon(R.drawable.error_74x74)
				.setTitle(
						R.string.multi_q_topic_questionair_revert_warning_title)
				.setMessage(R.string.multi_q_topic_questionair_revert_warning)
				.setPositiveButton(android.R.string.yes,
						new DialogButtonListener(this)).show();
	}
}

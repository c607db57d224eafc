/*
 * Dialog button handler that resets the questionnaire through logic_resetQuestionnaire, whichever
 * button index it receives.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

class RevertConfirmListener implements DialogInterface.OnClickListener {
	final MultiQTopicQuestionairActivity owner;

	RevertConfirmListener(MultiQTopicQuestionairActivity multiQTopicQuestionairActivity) {
		owner = multiQTopicQuestionairActivity;
	}

	@Override
		public void onClick(DialogInterface dialog, int which) {
			owner.logic_resetQuestionnaire();
		}
	}

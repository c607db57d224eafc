/*
 * Handles a long press by setting the host activity's questionIndex to the observation count minus
 * two (8 for 10 observations), then counting down the owning task's latch; returning true consumes
 * the press.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

class EndLongClickListener implements android.view.View.OnLongClickListener {

	final ElementUpdateTask owner;

	EndLongClickListener(ElementUpdateTask elementUpdateTask) {
		owner = elementUpdateTask;
	}

	@Override
	public boolean onLongClick(View arg0) {
		MultiQTopicQuestionairActivity.logger.debug("goToEnd");
		owner.owner.hostActivity.activity.questionIndex = owner.owner.hostActivity.activity.measurement
				.getObservations().size() - 2;
		owner.latch.countDown();
		return true;
	}
}

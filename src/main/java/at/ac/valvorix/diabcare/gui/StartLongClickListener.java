/*
 * On a long press, sets the host activity's questionIndex to -1 and clickAction to 1, then counts
 * down the owning task's latch; returning true consumes the press so no ordinary click follows.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

class StartLongClickListener implements android.view.View.OnLongClickListener {

	final ElementUpdateTask owner;

	StartLongClickListener(ElementUpdateTask elementUpdateTask) {
		owner = elementUpdateTask;
	}

	@Override
	public boolean onLongClick(View arg0) {
		MultiQTopicQuestionairActivity.logger.debug("goToStart");
		owner.owner.hostActivity.activity.questionIndex = -1;
		owner.owner.hostActivity.activity.clickAction = 1;
		owner.latch.countDown();
		return true;
	}
}

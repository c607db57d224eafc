/*
 * On a click, sets the host activity's clickAction to -1 and counts down the owning task's latch
 * so that whatever awaits it continues.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

class LeftClickListener implements android.view.View.OnClickListener {

	final ElementUpdateTask owner;

	LeftClickListener(ElementUpdateTask elementUpdateTask) {
		owner = elementUpdateTask;
	}

	@Override
	public void onClick(View arg0) {
		MultiQTopicQuestionairActivity.logger.debug("goLeft");
		owner.owner.hostActivity.activity.clickAction = -1;
		owner.latch.countDown();
	}
}

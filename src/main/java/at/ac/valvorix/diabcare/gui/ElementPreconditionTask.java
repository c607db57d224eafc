/*
 * Renders one questionnaire element into the host activity's content area, then uses the parent
 * runner's precondition check to decide whether the element is shown or skipped. The element's
 * layout is always added to the content group first, preselected with any value the measurement
 * already holds for its id. A skipped element is hidden. If validation is enabled and passes, the
 * element is saved and the latch is counted down so a waiting thread can go on. Otherwise any
 * stored observation for it is removed and an error dialog is shown.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class ElementPreconditionTask implements Runnable {
	final CountDownLatch latch;
	final QuestionairRunner parent;
	final ObservationProfileElement element;

	ElementPreconditionTask(QuestionairRunner parent, ObservationProfileElement element, CountDownLatch latch) {
		this.parent = parent;
		this.element = element;
		this.latch = latch;
	}

	/**
	 * Builds the dialog text as HTML: the localized intro followed by each error and a line break.
	 * Errors e1 and e2 give intro + e1<br/>e2<br/>, and an empty list shows only the intro.
	 */
	private void showValidationErrors(List<CharSequence> errors) {
		// TODO show that the measurement is not saved/not submitted
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.hostActivity.activity);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.exclamation_mark_icon);
		builder.setTitle(R.string.multi_q_impossible_precondition_title);

		StringBuilder errorMsg = new StringBuilder(parent.hostActivity.activity
				.getString(R.string.multi_q_impossible_precondition_msg));
		for (CharSequence error : errors) {
			errorMsg.append(error).append("<br/>");
		}
		builder.setMessage(Html.fromHtml(errorMsg.toString()));
		builder.setNeutralButton(R.string.ok, new DismissDialogListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void run() {
		LinearLayout myLayout = new LinearLayout(parent.hostActivity.activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		myLayout.setOrientation(LinearLayout.VERTICAL);
		lp.setMargins(0, 0, 0, 0);
		myLayout.setPadding(0, 0, 0, 0);
		myLayout.setLayoutParams(lp);

		MultiQTopicQuestionairActivity.logger.debug("Current element: " + element);
		// Drops any input validators the element still holds before it is laid out again.
		element.clearInputValidators();

		// add prompt and the input elements
		element.addTo(myLayout, new ElementClickListener(this));
		parent.hostActivity.activity.contentGroup.addView(myLayout);
		// A value already recorded under this element id becomes the selection, so re-rendering
		// keeps an earlier answer.
		if (parent.hostActivity.activity.measurement.containsObservation(element.id)) {
			element.selectElement(parent.hostActivity.activity.measurement.getValue(element.id));
		}

		// On this branch the latch is not counted down here; the task only makes the layout
		// visible.
		if (parent.isPreConditionMet(element)) {
			MultiQTopicQuestionairActivity.logger.debug("Precodition is met .. the regular case");
			myLayout.setVisibility(View.VISIBLE);
		} else {
			MultiQTopicQuestionairActivity.logger.debug("Precond is not met -> clear and go to next..");
			myLayout.setVisibility(View.GONE);
			parent.saveTimestamp();
			List<CharSequence> errors = new ArrayList<CharSequence>(); // TODO is an empty list the best first
																		// value?
			if (parent.hostActivity.activity.isValidationEnabled()) {
				errors = element.validate();
				if (errors.isEmpty()) {
					// valid element: store it and release the waiting caller
					element.save(parent.hostActivity.activity.measurement);
					latch.countDown();
					return;
				}
			}
			MultiQTopicQuestionairActivity.logger
					.warn("Validation of all + current element failed");

			MultiQTopicQuestionairActivity.logger
					.debug("Removing entry in current measuremen, because pre-Condition is not met (anymore)");
			// Passing nulls to updCreaDelObservation is the removal that the log line above
			// announces; without a stored value nothing is changed.
			if (parent.hostActivity.activity.measurement.containsObservation(element.id)) {
				// TODO test if behaviour correct ! Shold not be an ID, rather an element
				parent.hostActivity.activity.measurement.updCreaDelObservation(element.id,
						null, null, null);
			} else {
				MultiQTopicQuestionairActivity.logger.debug("Measurement didn't contain the value");
			}
			showValidationErrors(errors);
		}
	}
}

/*
 * Refreshes the questionnaire screen for one element on behalf of a QuestionairRunner. It sets the
 * progress bar and the "current of total" text from the activity's question index. It shows the
 * back button only past the first question, and the forward button only when the measurement
 * already holds a value for this element. It then rebinds the four button listeners to this task
 * and empties the content area. Because it writes the activity's views directly, it has to run on
 * the UI thread.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.herzmobil2.R;

import java.util.concurrent.CountDownLatch;

/** Helper to handle MultipageTopicQ changes */
class ElementUpdateTask implements Runnable {
    final QuestionairRunner                     owner;
    final ObservationProfileElement             element;
    /**
     * The latch belongs to this element's step; the button listeners receive this task and can
     * reach it through it.
     */
    final CountDownLatch                        latch;

    ElementUpdateTask(QuestionairRunner t,
            final ObservationProfileElement elem,
            final CountDownLatch pSemaphore) {
        this.owner = t;
        this.element = elem;

        this.latch = pSemaphore;
    }

    private void updateButtons() {
        // questionIndex is zero-based, so the first question (index 0) hides the back button.
        if (owner.hostActivity.activity.questionIndex > 0) {
            owner.hostActivity.activity.leftButton.setVisibility(View.VISIBLE);
        } else {
            owner.hostActivity.activity.leftButton.setVisibility(View.INVISIBLE);
        }

        // Forward navigation is offered only when this element's id already has an observation in
        // the measurement, that is, when it was answered before.
        if (owner.hostActivity.activity.measurement.containsObservation(element.id)) {
            MultiQTopicQuestionairActivity.logger.debug("The measurement already contains the element: "
                    + element.id);
            MultiQTopicQuestionairActivity.logger.debug("Value: "
                    + owner.hostActivity.activity.measurement.getValue(element.id));
            owner.hostActivity.activity.rightButton.setVisibility(View.VISIBLE);
        } else {
            owner.hostActivity.activity.rightButton.setVisibility(View.INVISIBLE);
        }
        // New listeners are created on every refresh so each click refers to the element this task
        // was built for.
        owner.hostActivity.activity.leftButton.setOnClickListener(new LeftClickListener(this));

        owner.hostActivity.activity.leftButton.setOnLongClickListener(new StartLongClickListener(this));

        owner.hostActivity.activity.rightButton.setOnClickListener(new RightClickListener(this));

        owner.hostActivity.activity.rightButton.setOnLongClickListener(new EndLongClickListener(this));
    }

    @Override
    public void run() {
        owner.hostActivity.activity.progressBar.setProgress(owner.hostActivity.activity.questionIndex);

        updateButtons();
        // Both numbers are padded to width four; for example, index 2 with 15 elements formats as
        // "   3" and "  15".
        owner.hostActivity.activity.progressText.setText(owner.hostActivity.activity.getString(R.string.multi_q_topic_questionair_progress,
                                                                                               String.format("%4d",
                                                                                                             owner.hostActivity.activity.questionIndex + 1),
                                                                                               String.format("%4d",
                                                                                                             owner.elements.size())));

        // Removes the previous element's views, leaving the content area empty.
        owner.hostActivity.activity.contentGroup.removeAllViews();
    }
}

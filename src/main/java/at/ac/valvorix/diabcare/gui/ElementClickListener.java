/*
 * Handles the "next" action of one questionnaire element. It sets the activity's clickAction to 1
 * and records a timestamp through the runner. It then saves the element's answer into the shared
 * measurement only when both the activity-wide range check and the element's own validation pass.
 * Only in that case does it count down the latch held by the element task.
 */
package at.ac.valvorix.diabcare.gui;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;

/**
 * Helper class to handle MultipageTopicQ changes
 * 
 *
 */
class ElementClickListener implements ObservationProfileElement.ElementListener {

    final ElementPreconditionTask wrapper;

    ElementClickListener(ElementPreconditionTask elementPreconditionTask) {
        wrapper = elementPreconditionTask;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onNext(ObservationProfileElement element) {
        MultiQTopicQuestionairActivity.logger.debug("ObservationProfileElement clicked: " + element);
        wrapper.parent.hostActivity.activity.clickAction = 1;

        wrapper.parent.saveTimestamp();

        /* validate current */
        if (wrapper.parent.hostActivity.activity.validateRangesWithDialog()
                && wrapper.element.validate()
                                  .isEmpty()) {

            wrapper.element.save(wrapper.parent.hostActivity.activity.measurement);

            // Counting down is the only completion signal sent from here; when either check fails,
            // the latch is left untouched and the same element stays current.
            wrapper.latch.countDown();
        } else {
            MultiQTopicQuestionairActivity.logger.warn("Validation of all + current element failed");
        }

    }
}

/*
 * Reacts to selections inside one questionnaire profile element by storing that element into the
 * activity's measurement and re-running the precondition check over all loaded profiles. This lets
 * dependent elements update after each answer.
 */
package at.ac.valvorix.diabcare.gui;

import java.util.List;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;

class ProfileElementClickListener implements ObservationProfileElement.ElementListener {
    final SinglePageQuestionairActivity.ProfileLoadReceiver holder;
    final ObservationProfileElement profileNode;
    final List profiles;

    ProfileElementClickListener(SinglePageQuestionairActivity.ProfileLoadReceiver holder, ObservationProfileElement profileNode, List profiles) {
        this.holder = holder;
        this.profileNode = profileNode;
        this.profiles = profiles;
    }

    @Override
    public void onNext(ObservationProfileElement newNode) {
        // The selected node is only logged. It is the owning element, profileNode, whose state is
        // saved.
        SinglePageQuestionairActivity.LOGGER.debug("ObservationProfileElement clicked: " + newNode.id + " part of: " + this.profileNode.id);
        // store the element's state and re-check the preconditions
        this.profileNode.save(this.holder.activity.measurement);
        holder.checkPreconditions(this.profiles);
    }

    /**
     * This listener always reports itself as not enabled.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}

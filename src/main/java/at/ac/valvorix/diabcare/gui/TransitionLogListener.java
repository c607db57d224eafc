/*
 * Layout transition listener that logs every transition and gates input on the activity's
 * contentGroup. The group is disabled when a DISAPPEARING transition starts and enabled again when
 * an APPEARING transition ends. All other transition types are only logged, so after a
 * disappearance the group stays disabled until an APPEARING transition finishes.
 */
package at.ac.valvorix.diabcare.gui;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

class TransitionLogListener implements LayoutTransition.TransitionListener {

    final MultiQTopicQuestionairActivity activity;
    TransitionLogListener(MultiQTopicQuestionairActivity activity) {
        this.activity = activity; 
    }
    
    @Override
    public void endTransition(LayoutTransition transition,
            ViewGroup container, View view, int transitionType) {
        MultiQTopicQuestionairActivity.logger.debug("endTransition ({}): {}", transitionType, view);
        switch (transitionType) {
        case LayoutTransition.APPEARING:
            MultiQTopicQuestionairActivity.logger.debug("enable touch");
            activity.contentGroup.setEnabled(true);
            break;
        }
    }

    @Override
    public void startTransition(LayoutTransition transition,
            ViewGroup container, View view, int transitionType) {
        MultiQTopicQuestionairActivity.logger.debug("startTransition ({}): {}", transitionType, view);
        switch (transitionType) {
        case LayoutTransition.DISAPPEARING:
            MultiQTopicQuestionairActivity.logger.debug("disable touch");
            activity.contentGroup.setEnabled(false);
            break;
        }
        
    }
}

/*
 * Animation listener that only writes a debug line to MultiQTopicQuestionairActivity's static
 * logger on animation start, repeat and end, and changes no state.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.animation.Animation;

class AnimationLogListener implements Animation.AnimationListener {

    final MultiQTopicQuestionairActivity activity;
    AnimationLogListener(MultiQTopicQuestionairActivity activity) {
        this.activity = activity; 
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        MultiQTopicQuestionairActivity.logger.debug("onAnimEnd");
        
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        MultiQTopicQuestionairActivity.logger.debug("onAnimRepeat");
    }

    @Override
    public void onAnimationStart(Animation animation) {
        MultiQTopicQuestionairActivity.logger.debug("onAnimStart");
    }
}

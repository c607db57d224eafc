/*
 * Walks a questionnaire through its profile elements using the activity's shared questionIndex. It
 * blocks while answers are awaited, so it runs off the UI thread. Each element gets a display task
 * on the UI thread; all but time stamp elements also get a precondition task, and the loop waits
 * on a one-count latch handed to both. The index then moves by clickAction, never below zero, and
 * once it is past the last element a final UI task takes over.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.MultiQTopicQuestionairActivity.logger;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.bradatec.observationprofile.TimeAbsElement;
import at.ac.valvorix.commons.bradatec.observationprofile.precondition.PreConditionEvaluator;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable/Task which holds the main business logic of this 
 * activity
 *
 */
class QuestionairRunner implements Runnable {
	
	final MultiQTopicQuestionairActivity.ProfileResultReceiver hostActivity;	
	final List<ObservationProfileElement> elements;
	
	QuestionairRunner(MultiQTopicQuestionairActivity.ProfileResultReceiver hostActivity, List<ObservationProfileElement> elements) {
		this.hostActivity = hostActivity;
		this.elements = elements;
	}
	
	/**
	 * Writes the activity's point-of-care time text as a manual absolute time observation with the
	 * RFC 3339 vendor dimension.
	 */
	final void saveTimestamp() {
		
		hostActivity.activity.measurement.updCreaDelObservation(
				ObservationCode.MDC_ATTR_TIME_ABS.name(), 
				hostActivity.activity.getPocTimeText(), 
				SourceType.MANUAL, 
				VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());		
	}
	
	/**
	 * Builds a new evaluator on each call and checks the element against the activity's current
	 * measurement.
	 */
	final boolean isPreConditionMet(ObservationProfileElement elem) {
		logger.debug("isPreConditionMet: " + elem);

		PreConditionEvaluator checker = PreConditionEvaluator.create(hostActivity.activity);
		boolean isFulfilled = checker.evaluate(elem, hostActivity.activity.measurement, true);

		logger.debug("isPreConditionMet: " + isFulfilled);
		return isFulfilled;						
	}
	
	
	/**
	 * The save result reaches a new SaveResultHandler of the activity through the profile's
	 * callback handler.
	 */
	final void persistElements() {
		hostActivity.activity.observationProfile.saveElements(hostActivity.activity.measurement, new AbstractObservationProfile.CallbackHandler(hostActivity.activity.new SaveResultHandler()));		
	}


	@Override
	public void run() {	
		hostActivity.activity.progressBar.setMax(elements.size());
		
		while(hostActivity.activity.questionIndex < elements.size()) {	
			// A new latch is needed for each element, because a latch that has counted down cannot
			// be reset.
			final CountDownLatch WAIT_FOR_ANSWER  = new CountDownLatch(1);
			
			ObservationProfileElement elem = elements.get(hostActivity.activity.questionIndex);
			hostActivity.activity.runOnUiThread(new ElementUpdateTask(this, elem, WAIT_FOR_ANSWER));
			
			if(!(elem instanceof TimeAbsElement)) {					
				hostActivity.activity.runOnUiThread(new ElementPreconditionTask(this, elem, WAIT_FOR_ANSWER));

				try {
					logger.debug("Waiting for current question to be answered");
					WAIT_FOR_ANSWER.await();							
				} catch (InterruptedException e) {
					logger.error("Latch broken!");
				}
			} else {
				logger.debug("Skipping time abs element in questionair");
			}
			
			/**
			 * Step 3. Set next element
			 */
			logger.debug("Next element: " + hostActivity.activity.questionIndex + " + " + hostActivity.activity.clickAction);
			// For example, index 0 with clickAction -1 gives -1, which is clamped to 0. The loop
			// ends when the index reaches the element count.
			hostActivity.activity.questionIndex += hostActivity.activity.clickAction;
			if(hostActivity.activity.questionIndex < 0) {
				hostActivity.activity.questionIndex = 0;
			}
			
			logger.debug("mCurrentIdx: " + hostActivity.activity.questionIndex);
		}
		
		logger.debug("Last q answered... - validating, saving elements, persisting elements");
		hostActivity.activity.runOnUiThread(new DelegatingRunnable(this));
	}

}

/*
 * A questionnaire profile that keeps all the behaviour of SinglePageQuestionairProfile except the
 * screen it opens, which is MultiQTopicQuestionairActivity.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.content.Intent;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.MeasurementLogData;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.diabcare.gui.MultiQTopicQuestionairActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPageTopicQuestionnaire extends SinglePageQuestionairProfile {

	private static final Logger LOG = LoggerFactory.getLogger(MultiPageTopicQuestionnaire.class);
	
	/**
	 * Private, so instances come only from create, which hands them out as the ObservationProfile
	 * type.
	 */
	private MultiPageTopicQuestionnaire(String name, Locale locale,
			List<ObservationProfileElement> elements, String consentButton, String consentText) {
		super(name, locale, elements, consentButton, consentText);
	}
	
	public static ObservationProfile create(String name, Locale locale, List<ObservationProfileElement> elements,
			String consentButton, String consentText) {
		return new MultiPageTopicQuestionnaire(name, locale, elements, consentButton, consentText);
	}

	@Override
	public Intent getLaunchIntent(Context context) {
		LOG.debug("getLaunchIntent");
		Intent intent = new Intent(context,
				MultiQTopicQuestionairActivity.class);
		// The flags let an existing instance of the activity be reused or brought forward instead
		// of stacking a new copy on each launch.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		LOG.debug("returning single top intent");
		return intent;
	}
	
	@Override
    public MeasurementLogData getObservationLogData(Map<String, Observation> obs) {
	    return super.getObservationLogData(obs);
	}
	
}

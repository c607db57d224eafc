package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.Context;
import android.content.Intent;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One observation profile: its texts, locale and help, its input elements and validators, and how
 * recorded values are saved and turned into log data.
 */
public interface ObservationProfile {

    public String getName();

    public String getTitle();

    public String getText();

    public Locale getLocale();

    public String getHelp();

    public void setHelp(String help);

    public void clearElements();

    public void clearValidators();

    /**
     * Builds log data from the recorded observations, keyed by observation id.
     */
    public MeasurementHelper.MeasurementLogData getObservationLogData(final Map<String, MeasurementHelper.Observation> measurement);

    /**
     * Returns the list of all observation profile elements.
     */
    public List<ObservationProfileElement> listElements();

    /**
     * Saves all observation elements into the measurement object.
     */
    public void saveElements(final Measurement measurement, final AbstractObservationProfile.CallbackHandler callbacks);

    /**
     * Returns an intent which can be used to start the activity
     * associated with this observation profile.
     */
    public Intent getLaunchIntent(final Context context);
} // ObservationProfile

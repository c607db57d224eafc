/*
 * Implements a profile whose elements all appear on one page, opened through
 * SinglePageQuestionairActivity. It clears, validates and saves its element list, and starts a
 * SaveMeasurementTask only after validateElements accepts the input. getObservationLogData builds
 * HTML from the intro text and each element's log fragment. It then picks an icon: the type
 * drawable for the profile id, else one for the ui reference stored in the content provider, else
 * a fixed questionnaire drawable. mId, mElements, mText, mTitle and mLanguage are handed to the
 * superclass constructor.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.MeasurementLogData;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of {@link ObservationProfile} to support dynamic observation data
 * entry.
 */
public class SinglePageQuestionairProfile extends AbstractObservationProfile {

    static final Logger LOG = LoggerFactory.getLogger(SinglePageQuestionairProfile.class);

    /**
     * Protected, so outside the package and subclasses instances come from create.
     */
    protected SinglePageQuestionairProfile(String id, Locale language,
            List<ObservationProfileElement> elements,
            String title, String text) {
        super(id, language, elements, title, text);
    }

    //--- public methods -------------------------------------------------------------------------

    /**
     * Create a single page questionair profile.
     *
     * @param id - The unique name of the SinglePageQuestionairProfile
     * @param language - The language
     * @param elements - The elements to include
     * @param title - The title of the Questionair
     * @param text - The introductory text of the Questionair
     * @return SinglePageQuestionairProfile The ObservationProfile
     */
    public static ObservationProfile create(
            String id,
            Locale language,
            List<ObservationProfileElement> elements,
            String title,
            String text) {
        return new SinglePageQuestionairProfile(id, language, elements, title, text);
    }

    //--- private helpers ------------------------------------------------------------------------
    /**
     *
     * Fetches the value of the ui reference for the desired profile from the
     * content provider. Throws an exception if nothing has been stored for
     * the desired profile.
     *
     * @param profile - The profile to look up
     * @return The stored ui reference
     * @throws Resources.NotFoundException if no ui reference is stored
     */
    private String type2uiReference(String profile) throws Resources.NotFoundException {
        // Queries the profile-to-ui-reference table for rows whose profile column equals the
        // argument, reading only the ui_reference column.
        ContentResolver cr = AppContext.getContext().getContentResolver();
        Cursor c = cr.query(ObservationProfileContract.ProfileUiRefTable.CONTENT_URI,
                new String[] {"ui_reference"},
                "profile = ?", new String[] {profile}, null);
        String result = null;
        // When several rows match, only the first one is read.
        if (c.moveToNext()) {
            result = c.getString(0);
        }
        c.close();
        // No matching row and an empty stored value are treated alike: both raise
        // NotFoundException, which getObservationLogData catches.
        if (TextUtils.isEmpty(result)) {
            throw new Resources.NotFoundException("No ui reference saved for type: " + profile);
        }
        return result;
    }

    @Override
    public void clearElements() {
        LOG.debug("Clearing elements of profile: " + mId);
        // Each element clears its own views; a null entry is logged as "null" before its clear
        // call.
        for (ObservationProfileElement element : mElements) {
            LOG.debug("Clearing element: " + (element != null ? element : "null"));
            element.clear();
        }
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // Every profile of this type opens the same activity; this method puts no extras into the
        // intent.
        return new Intent(context, SinglePageQuestionairActivity.class);
    }

    @Override
    public Locale getLocale() {
        return mLanguage;
    }

    @Override
    public String getName() {
        return mId;
    }

    @Override
    public MeasurementLogData getObservationLogData(
            Map<String, Observation> measurementHelper) {
        StringBuilder sb = new StringBuilder();

        // The intro text, if any, heads the log entry and is followed by a line break before the
        // element lines.
        if (!TextUtils.isEmpty(mText)) {
            sb.append(mText);
            sb.append("<&nbsp;/><br/>");
        }
        // Elements append their fragments in list order, each looking up its own observation in
        // the map.
        for (ObservationProfileElement element : mElements) {
            LOG.debug("adding element to representation: " + element);
            element.addTo(sb, measurementHelper);
        }

        // Icon lookup falls back in three steps: a drawable for the profile id, then one for its
        // stored ui reference, then the fixed questionnaire drawable.
        Drawable drawable = MeasurementHelper.getTypeDrawable(mId);
        String type = mId;
        if (MeasurementHelper.isUnknownDrawable(drawable)) {
            LOG.debug("No specific drawable for single page questionnaire found: "
                    + type);
            try {
                // type is reassigned only if the lookup succeeds, so later log messages show the
                // ui reference, or the profile id when type2uiReference threw.
                type = type2uiReference(type);
                LOG.debug("Trying to find a type specific drawable for ui_reference: " + type);
                // Whatever this second lookup returns is kept, even the unknown drawable; no
                // further fallback follows.
                drawable = MeasurementHelper.getTypeDrawable(type);
            } catch (Resources.NotFoundException nof) {
                LOG.debug("No custom drawable or ui reference found for type: " + type);
                drawable = AppContext.getContext().getResources().getDrawable(
                        R.drawable.questionair_volker);
            } catch (IllegalArgumentException nou) {
                LOG.debug("No ui reference found for type: " + type);
                // No reference found for desired type
                drawable = AppContext.getContext().getResources().getDrawable(
                        R.drawable.questionair_volker);
            }
        }
        // The HTML string is trimmed before parsing, and the parsed styled text is trimmed again.
        CharSequence ts = StringUtils.trim(Html.fromHtml(sb.toString().trim()));
        ts = MeasurementHelper.appendReferencingInfo(ts,
                measurementHelper);
        return new MeasurementLogData(getName(), ts, drawable);
    }

    @Override
    public List<ObservationProfileElement> listElements() {
        return mElements;
    }

    @Override
    public void saveElements(final Measurement measurement,
            final CallbackHandler callback) {
        // When validation fails no task is started; validateElements is the only call that
        // receives the callback in that case.
        if (validateElements(callback)) {
            new SaveMeasurementTask(this, measurement, callback).execute();
        }
    }

    @Override
    public String toString() {
        if (BuildInfo.debuggable) {
            // Debuggable builds append the id to the title, so a title "Mood" with id "mood" gives
            // "Mood (mood)"; without a title both build types return just the id.
            return TextUtils.isEmpty(mTitle) ? mId : mTitle + " (" + mId + ")";
        } else {
            return TextUtils.isEmpty(mTitle) ? mId : mTitle;
        }
    }
}

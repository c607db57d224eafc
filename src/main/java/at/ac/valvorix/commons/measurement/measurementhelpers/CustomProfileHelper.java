/*
 * Keeps a mapping between ui references and profile ids in a content provider table, and builds
 * log data for a measurement type from its observation profile. Static methods query the table for
 * the distinct ui references or for the profiles of one reference, and insert new pairs; the
 * DeviceProfile overload validates its input before inserting. The instance carries a measurement
 * type, so getMeasurementLogData with only observations can delegate to the static variant, which
 * loads that type's profile and falls back to the helper for the unknown type.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileUiRefTable;

import app.device.profile.DeviceProfile;
import app.bradatec.config.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomProfileHelper extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CustomProfileHelper.class);
    private final String msmtType;

    public CustomProfileHelper(String msmtType) {
        this.msmtType = msmtType;
    }

    /**
     * Queries the ui_reference column through a DISTINCT projection, so each reference appears
     * once, and fills the list in cursor order.
     */
    public static Collection<String> getAvailableUiRefsFromDB() {
        List<String> uiRefs = new ArrayList<>();
        final String[] projection = new String[]{
            "DISTINCT (ui_reference)"
        };

        Cursor uiRefCur = AppContext.getContext().getContentResolver().query(
                ProfileUiRefTable.CONTENT_URI,
                projection, null, null, null);

        // The count is read before iteration only for the log line.
        final int count = uiRefCur.getCount();
        while (uiRefCur.moveToNext()) {
            uiRefs.add(uiRefCur.getString(0));
        }
        // The cursor is closed before returning; the collected strings stay usable.
        uiRefCur.close();
        LOG.debug("Got " + count + " distinct ui references from database: " + uiRefs);
        return uiRefs;
    }

    /**
     * Returns the profile ids stored for one ui reference; a null or empty reference returns an
     * empty list without querying.
     */
    public static List<String> listProfilesForUiReference(String uiReference) {
        List<String> profiles = new ArrayList<>();
        if (!TextUtils.isEmpty(uiReference)) {
            Cursor profileCur = AppContext.getContext().getContentResolver().query(ProfileUiRefTable.CONTENT_URI,
                    new String[]{"profile"},
                    "ui_reference = ?", new String[]{uiReference}, null);
            int count = profileCur.getCount();

            while (profileCur.moveToNext()) {
                String p = profileCur.getString(0);
                profiles.add(p);
            }
            profileCur.close();
            LOG.debug("Got {} profiles referencing the ui reference '{}': {}", count, uiReference, profiles);
        }
        return profiles;
    }

    /**
     * Inserts only when the profile exists and has a ui reference; otherwise it logs a warning and
     * stores nothing.
     */
    public static void rememberUiReferenceForProfile(DeviceProfile deviceProfile) {
        if (deviceProfile != null) {
            if (deviceProfile.hasUiReference()) {
                rememberUiReferenceForProfile(deviceProfile.getUiReference(), deviceProfile.getId());
            } else {
                LOG.warn("Won't remember the non existing ui reference for profile: " + deviceProfile.getId());
            }
        } else {
            LOG.warn("Won't remember a ui reference for a NULL profile");
        }
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        LOG.debug("DefaultMeasurementHelper.getMsmtLogData");
        return getMeasurementLogData(observations, msmtType);
    }

    /**
     * Asks the factory to retrieve only the one requested type, then looks that type up. When no
     * profile is found, the log data comes from the helper for the unknown measurement type
     * instead.
     */
    @Deprecated
    public static MeasurementLogData getMeasurementLogData(Map<String, Observation> observations, String msmtType) {
        AbstractObservationProfile.ObservationProfileFactory factory = AbstractObservationProfile.ObservationProfileFactory.create(AppContext.getContext());
        factory.retrieveProfiles(new String[]{msmtType}, null);
        MeasurementLogData mData;
        ObservationProfile profile = factory.getProfile(msmtType);
        if (profile != null) {
            mData = profile.getObservationLogData(observations);
        } else {
            LOG.error("Couldn't find profile, which has been used previously...");
            MeasurementHelper msmtHelper = MeasurementHelper.forType(MdcDevSpecProfileVndAitUnknown.MSMT_TYPE);
            mData = msmtHelper.getMeasurementLogData(observations);
        }
        return mData;
    }

    /**
     * Inserts one row pairing the reference with the profile id; the returned Uri is only logged.
     */
    public static void rememberUiReferenceForProfile(final String uiReference, final String profile) {
        LOG.debug("I will remember the ui reference '{}' for profile: '{}'", uiReference, profile);

        ContentValues values = new ContentValues();

        values.put("ui_reference", uiReference);
        values.put("profile", profile);

        final Uri insert = AppContext.getContext().getContentResolver().insert(
                ProfileUiRefTable.CONTENT_URI, values);
        LOG.debug("Remembered ui reference for " + insert);
    }
}

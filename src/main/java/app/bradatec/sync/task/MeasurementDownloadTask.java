/*
 * Handles the GET response for one measurement, whose UUID is the last path segment of the
 * intent's URI. A successful body is parsed into a Measurement from the "observation" object and
 * its "data" series. The measurement's profile is queued for download if the local profile factory
 * can't handle it and no download for it is already queued. The measurement is then persisted and
 * marked synced. Measurements that can't be extracted, or that are rejected as invalid when
 * persisted, are added to BlacklistStore, while an SQLException on persist is only logged. The
 * static handleBradatecStatus separately maps a server processing status onto the local sync
 * columns.
 */
package app.bradatec.sync.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import app.cache.operation.Operations;
import app.api.ObservationApi;
import app.bradatec.config.AppContext;
import app.device.DeviceInfo;
import app.sync.model.SyncContract;
import app.bradatec.sync.BradatecCallback;

import at.ac.valvorix.commons.droid.util.BlacklistStore;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementDownloadTask extends BradatecCallback {

    private static final Logger logger = LoggerFactory.getLogger(MeasurementDownloadTask.class);

    /**
     * Read from the inherited uri in the constructor. It serves as the measurement's id, the key
     * for the sync-status update and the blacklist entry.
     */
    private final String msmtUuid;

    public MeasurementDownloadTask(Intent intent) {
        super(intent);
        this.msmtUuid = uri.getLastPathSegment();
    }

    /**
     * Returns true when the operation table has an ACTION_GET_PROFILE row whose data is the
     * profile table's content URI with this profile appended as a path segment. That row's status
     * must be NEW or PROCESSING, that is, a download already queued or running. Only whether a
     * first row exists is checked.
     */
    private boolean isProfileDownloadPending(String profileUri) {

        logger.debug("isProfileDownloadPending: " + profileUri);

        final ContentResolver cr = AppContext.getContext().getContentResolver();
        final String actionSelection = "ACTION_GET_PROFILE";
        final String dataSelection = ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon().appendPath(profileUri).build().toString();
        final String statusSelection = Operations.OperationStatus.NEW.toString();
        final String statusProcess = Operations.OperationStatus.PROCESSING.toString();

        final String[] args = new String[]{actionSelection, dataSelection, statusSelection, statusProcess};

        final String[] projection = new String[]{"_id"};
        // The four placeholders are bound in order: operation, data, then the two statuses allowed
        // by IN.
        final Cursor cursor = cr.query(NetworkOperationContract.OperationTable.OPERATION_URI,
                projection, "operation = ? AND data = ? AND status IN (?,?)", args, null);
        final boolean hasDownloadPending = cursor.moveToNext();
        cursor.close();
        logger.debug("Found pending dls: " + hasDownloadPending);
        return hasDownloadPending;
    }

    /**
     * There are three outcomes. A profile the factory can already handle needs nothing. An unknown
     * profile with no pending operation triggers retrieveProfiles for that single profile. An
     * unknown profile with a pending operation is left alone, so the same download is not queued
     * twice.
     */
    private void downloadProfileIfUnknown(String profile) {
        AbstractObservationProfile.ObservationProfileFactory provider = AbstractObservationProfile.ObservationProfileFactory
                .create(AppContext.getContext());
        if (provider.isAvailable(profile)) {
            logger.debug("We can handle this profile");
        }
        // profile unknown, dl it
        else if (!isProfileDownloadPending(profile)) {
            logger.debug("We don't know this profile - will trigger DL: " + profile);
            provider.retrieveProfiles(new String[]{profile}, null);
        }
        else {
            logger.debug("Found pending network operation for profile - won't trigger download: "
                    + profile);
        }
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        super.onResponse(call, response);
        Measurement msmt = null;
        if (response.isSuccessful()) { // meaning we have a msmt in the body

            try {
                // extract msmt data from the response
                JSONObject observation = new JSONObject(responseBody).getJSONObject("observation");

                String profileString = observation.getString("profile");
                logger.debug("ProfileString: " + profileString);
                // The profile check runs before the data series is parsed, so a download can be
                // triggered even when later parsing fails.
                downloadProfileIfUnknown(profileString);

                // All four bundles are keyed by each data item's own "profile" string. Two items
                // with the same profile key leave only the later item's value, unit, modality and
                // device id.
                Bundle values = new Bundle();

                Bundle modality = new Bundle();

                Bundle units = new Bundle();

                Bundle deviceId = new Bundle();

                JSONArray dataSeries = observation.getJSONArray("data");
                JSONObject data;
                for (int idx = 0; idx < dataSeries.length(); idx++) {
                    data = dataSeries.getJSONObject(idx);
                    String profile = data.getString("profile");
                    values.putString(profile, data.getString("value"));
                    units.putString(profile, data.getString("unit"));

                    JSONObject measureMeta = data.getJSONObject("meta_data");
                    modality.putString(profile, measureMeta.getString("modality"));
                    String ident = measureMeta.getString("deviceId");
                    String description = measureMeta.getString("deviceName");
                    DeviceInfo deviceInfo = new DeviceInfo(ident, description);
                    // The item's meta_data deviceId and deviceName become a DeviceInfo, which
                    // MeasurementHelper turns into an int stored under the item's profile.
                    int deviceIdInt = MeasurementHelper.getDeviceId(deviceInfo);
                    deviceId.putInt(profile, deviceIdInt);
                }

                Measurement parsed = Measurement.create(msmtUuid, values, modality, units, deviceId, profileString);
                String validity = observation.getJSONObject("meta_data").getString("validity");
                // valueOf throws IllegalArgumentException for a validity string that is not a
                // ReviewAction constant. The catch below leaves msmt null, so the UUID is
                // blacklisted in the null-msmt branch.
                parsed.setValidity(SyncContract.ReviewAction.valueOf(validity));
                msmt = parsed;

            } catch (JSONException e) {
                // A missing key or malformed JSON ends extraction here with msmt still null.
                logger.error("Couldn't xtract the measurement from the response: " + e);
                BlacklistStore.add(msmtUuid);
            } catch (IllegalArgumentException e) {
                logger.error("Couldn't handle the measurement from the response: " + e);
            }

        }

        // Only an extracted measurement is persisted. An unsuccessful HTTP response also leaves
        // msmt null, so its UUID is blacklisted too.
        if (msmt != null) {
            try {

                msmt.persist();

                // store the sync status of THIS msmt as existing on the server
                Uri resultUri = ObservationContract.MeasurementEntry.CONTENT_URI.buildUpon()
                        .appendPath(msmtUuid).build();
                // Marks the local rows for this UUID as OK with result "DONE". When a SyncResult
                // is attached, the number of updated rows is added to its insert count.
                int cnt = updateSyncStatus(resultUri, SyncContract.SyncStatus.OK, "DONE");
                if (syncResult != null) {
                    syncResult.stats.numInserts += cnt;
                }
                logger.debug("Measurement persisted");
            } catch (SQLException e) {
                // A database error is only logged; unlike the invalid-measurement case below, the
                // UUID is not blacklisted.
                logger.error("Couldn't persist measurement from server: " + msmt + " Reason: "
                        + e);
            } catch (IllegalArgumentException e) {
                logger.error("Tried to persist an invalid msmt from server - will blacklist msmtuuid: " + msmtUuid);
                BlacklistStore.add(msmtUuid);
            }
        } else {
            logger.warn("Couldn't persist measurement from bradatec response - no msmt extracted");
            BlacklistStore.add(msmtUuid);
        }

        logger.debug("request.GET.sendFinished");

        // Reached whether or not a measurement was stored.
        sendCompletion();
    }

    // writes the sync result/status for the msmt identified by the uri's last path segment
    private static int updateSyncStatus(Uri msmtUri, SyncContract.SyncStatus status, String result) {
        // Only the URI's last segment is used, as the msmt_uuid selection argument against the
        // whole measurement table. Every row with that UUID is updated, and the count of updated
        // rows is returned.
        ContentValues cv = new ContentValues();
        cv.put("sync_result", result);
        cv.put("sync_status", status.toString());
        int updated = AppContext.getContext().getContentResolver().update(ObservationContract.MeasurementEntry.CONTENT_URI,
                cv, "msmt_uuid == ?", new String[]{
                        msmtUri.getLastPathSegment()
                });

        logger.debug("Updated rows after successful downsync: " + updated);

        return updated;
    }

    /**
     * Reads "status" and "muuid" and returns the number of rows changed. Status C sets sync_status
     * OK and F sets FAIL, both with result DONE; any other status changes nothing. A null response
     * returns 0. A missing status makes valueOf throw on null, and a missing muuid makes getString
     * throw; both are caught, logged and return 0.
     */
    public static int handleBradatecStatus(JSONObject response) {
        int updated = 0;
        String msmtUUID = null;
        if (response != null) {
            ObservationApi.Status status;
            try {
                status = ObservationApi.Status.valueOf(response.optString("status", null));
                msmtUUID = response.getString("muuid");
                Uri msmtUri = ObservationContract.MeasurementEntry.CONTENT_URI.buildUpon().appendPath(msmtUUID).build();
                switch (status) {
                    case C:
                        logger.debug("The server finished processing the msmt (successfully): " + msmtUri);
                        updated += updateSyncStatus(msmtUri, SyncContract.SyncStatus.OK, "DONE");
                        break;
                    case F:
                        logger.warn("The server finished processing the msmt with an error: " + msmtUri);
                        updated += updateSyncStatus(msmtUri, SyncContract.SyncStatus.FAIL, "DONE");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // msmtUUID is still null in this message when the failure happened before muuid
                // was read.
                logger.error("Couldn't understand bradatec status (ignoring) for msmt {}: {}", msmtUUID, e);
            }
        }
        return updated;
    }
}

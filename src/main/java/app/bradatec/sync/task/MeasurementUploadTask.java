/*
 * Uploads stored measurements to the observations endpoint, one PUT of a JSON body per measurement
 * row, plus a file upload for voice measurements. doInBackground passes each uri to
 * uploadMeasurement. That method checks the retry limit, reads the measurement and its observation
 * rows through the content resolver and hands them to buildObservationJson. Each request gets its
 * own MeasurementUploadCallback, which records the row's sync status, while all measurements of
 * one uri share a SyncResult. Measurements past the retry limit are marked FAIL_CNT_EXCEED
 * instead, and status 3 is reported when the task ends or is cancelled.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import android.os.ResultReceiver;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitVoice;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.persistence.ObservationContract;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.sync.model.SyncContract;
import app.net.headers.HttpUtils;
import app.nomenclature.Dimension;
import app.bradatec.sync.BradatecCallback;

/**
 * Uploads stored measurements together with their observations to the backend.
 * For voice measurements the recorded file is uploaded as well.
 */
@Slf4j
public class MeasurementUploadTask extends SyncTask {

  public MeasurementUploadTask(ResultReceiver receiver) {
    super(receiver);
  }

  @Override
  protected SyncResult doInBackground(final Uri... msmtUris) {
    log.debug("Will upload measurements: {}", Arrays.asList(msmtUris));
    // Replaced by each uploadMeasurement call, so the returned result belongs to the last non-null
    // uri processed. With no such uri it stays empty.
    SyncResult syncResult = new SyncResult();
    saveThreadName();
    for (Uri msmtUri : msmtUris) {
      if (msmtUri != null) {
        syncResult = uploadMeasurement(new Intent(Intent.ACTION_SYNC).setData(msmtUri));
        // Cancellation is checked only between uris, so a request already sent still completes
        // through its callback.
        if (isCancelled()) {
          log.warn("Msmt upload task got cancelled before all msmts have been handled");
          restoreThreadName();
          return syncResult;
        }
      }
      restoreThreadName();
    }
    return syncResult;
  }

  @Override
  protected void onPostExecute(SyncResult syncResult) {
    log.debug("onPostExecute");
    super.onPostExecute(syncResult);
    // Status 3 is reported here after normal completion and in both onCancelled variants after
    // cancellation.
    sendStatus(3);
  }

  @Override protected void onCancelled() {
    log.debug("onCancelled");
    super.onCancelled();
    sendStatus(3);
  }

  /**
   * A null uuid leaves the path at the observations collection. Otherwise the uuid is appended,
   * e.g. "abc" gives baseUrl + "api/v2/observations/abc", before withTrailingSlash is applied.
   */
  private URI buildObservationUri(String uuid) {
    return URI.create(HttpUtils.withTrailingSlash(baseUrl + "api/v2/observations/" + (uuid == null ? "" : uuid)));
  }

  private SyncResult uploadMeasurement(Intent intent) {
    String msmtId, uuid, msmtType;
    Cursor observationsCursor, measurementCursor;
    Uri uri = intent.getData();
    SyncResult syncResult = new SyncResult();

    // only measurement uris are uploaded
    if (ObservationContract.MeasurementEntry.CONTENT_URI.getAuthority().equals(uri.getAuthority())) {
      log.debug("Uploading msmt {}", uri);

      // test, if we have resent that msmt too often
      if (getRetryCount(uri) <= preferenceValue) {

        // get the measurements
        measurementCursor = contentResolver.query(uri,
            new String[]{"_id", "msmt_uuid", "ts_store", "msmt_type", "valid"}, null, null, null);

        // The uri may address one measurement or several, and each row read here becomes its own
        // request.
        while (measurementCursor != null && measurementCursor.moveToNext()) {
          uuid = measurementCursor.getString(measurementCursor.getColumnIndex("msmt_uuid"));

          msmtId = measurementCursor.getString(measurementCursor.getColumnIndex("_id"));
          msmtType = measurementCursor.getString(measurementCursor.getColumnIndex("msmt_type"));

          // Rebuilt from _id so each callback updates exactly this row, whatever uri the task was
          // given.
          Uri itemUri = ObservationContract.MeasurementEntry.CONTENT_URI.buildUpon().appendPath(msmtId).build();

          log.info("Uploading measurement: {} of type {}", uuid, msmtType);

          // fetch the observations
          observationsCursor = contentResolver.query(
              ObservationContract.ObservationEntry.CONTENT_URI, null, "msmt_id == ?",
              new String[]{msmtId}, null);

          // Building the callback already writes UPLOADING to the row. Sharing syncResult lets
          // every callback add to the same update count.
          BradatecCallback mUploadCallback = new MeasurementUploadCallback(new Intent(intent.getAction(), itemUri));
          mUploadCallback.setSyncResult(syncResult);

          // handle voice observations
          if (MdcDevSpecProfileVndAitVoice.MSMT_TYPE.equals(msmtType)) {
            uploadVoiceMeasurement(uuid, measurementCursor, observationsCursor, mUploadCallback);
          } else {
            log.debug("regular observation");
            try {
              putJson(HttpUrl.parse(buildObservationUri(uuid).toString()),
                  buildObservationJson(measurementCursor, observationsCursor, extraHeaders), mUploadCallback);
            } catch (JSONException e) {
              log.error("Couldn't upload msmt", e);
            }
          }
          // The observation cursor is closed per measurement, after either upload path has read
          // it.
          if (observationsCursor != null) {
            observationsCursor.close();
          }
        }
        if (measurementCursor != null) {
          measurementCursor.close();
        }
        log.debug("Measurements cursor closed");
      } else {
        log.warn(String.format("Maximum number of retries (%s) for measurement '%s' reached - won't retransmit",
            preferenceValue, uri.getLastPathSegment()));
        /*
         * update the status of the failed measurement so that we will not keep on retrying
         * to move it to the backend server
         */
        ContentValues values = new ContentValues();
        // Selecting by the uri's last path segment as _id marks only the measurement that reached
        // the limit.
        values.put("sync_status", SyncContract.SyncStatus.FAIL_CNT_EXCEED.name());
        int rowsUpdated = contentResolver.update(ObservationContract.MeasurementEntry.CONTENT_URI, values,
            "_id == ?", new String[]{uri.getLastPathSegment()});
        log.info(String.format(Locale.US, "Set %d msmts to %s", rowsUpdated, SyncContract.SyncStatus.FAIL_CNT_EXCEED.name()));
      }
    } else {
      log.error("Didn't get a msmt to sync.");
    }
    return syncResult;
  }

  @Override
  protected void onCancelled(SyncResult result) {
    log.debug("onCancelled");
    super.onCancelled(result);
    sendStatus(3);
  }

  private void uploadVoiceMeasurement(final String uuid, Cursor measurementCursor, Cursor observationsCursor,
                                      BradatecCallback mUploadCallback) {
    log.debug("detected an voice msmst");
    List<HttpUtils.DefaultHeaders.Header> headers = new ArrayList<>();
    headers.add(new HttpUtils.DefaultHeaders.Header("X-AUTO-COMMIT", Boolean.TRUE.toString()));

    try {
      putJson(HttpUrl.parse(buildObservationUri(uuid).toString()),
          buildObservationJson(measurementCursor, observationsCursor, pendingIds), mUploadCallback);
    } catch (JSONException e) {
      log.error("Couldn't create the json to upload the msmst: " + uuid + " " + e);
    }
    // buildUri(uuid) gives the address for the recorded file, separate from the observation URI
    // used for the JSON.
    String uri = buildUri(uuid).toString();
    // The recording's path comes from the observation keyed by the voice profile's VOICE entry. No
    // file is uploaded when that observation is absent.
    String mediaFile = findValue(observationsCursor, MdcDevSpecProfileVndAitVoice.VOICE);
    if (mediaFile != null) {
      log.debug("Uploading file " + mediaFile + " for msmt " + uuid);
      File file = new File(mediaFile);
      log.debug("File size: " + file.length());
      try {
        // The file upload has no callback, so only the JSON request updates the row's sync status.
        putFile(HttpUrl.parse(uri), file, null);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  }

  private JSONObject buildObservationJson(Cursor measurementCursor, Cursor observationsCursor, Collection<String> pendingTypes) throws JSONException {
    // Any observation whose key is in pendingTypes is left out of the data array. A null
    // collection falls back to extraHeaders.
    if (pendingTypes == null) {
      pendingTypes = extraHeaders;
    }

    JSONObject observationJson = new JSONObject();

    // If either cursor is null or closed, the method returns an empty JSON object, which the
    // caller still sends.
    if (measurementCursor != null && !measurementCursor.isClosed() && observationsCursor != null && !observationsCursor.isClosed()) {

      int profileColIdx = observationsCursor.getColumnIndex("key");
      int payloadColIdx = observationsCursor.getColumnIndex("value");
      int unitColIdx = observationsCursor.getColumnIndex("unit");


      // Result shape:
      // {"observation":{"profile":msmt_type,"meta_data":{"validity":valid},"data":[...]}}. Each
      // data entry has profile, value, an optional unit, and meta_data with the device and the
      // mode.
      JSONObject jsonMsmt = new JSONObject();
      jsonMsmt.put("profile", measurementCursor.getString(measurementCursor.getColumnIndex("msmt_type")));
      JSONObject meta_data = new JSONObject();
      meta_data.put("validity", measurementCursor.getString(measurementCursor.getColumnIndex("valid")));
      jsonMsmt.put("meta_data", meta_data);

      JSONArray dataArray = new JSONArray();
      // Reads from the cursor's current position to its end, so a second read of the same cursor
      // must move it back first.
      while (observationsCursor.moveToNext()) {
        JSONObject jsonObservation = new JSONObject();
        String key = observationsCursor.getString(profileColIdx);

        if (!pendingTypes.contains(key)) {
          jsonObservation.put("profile", key);
          jsonObservation.put("value", observationsCursor.getString(payloadColIdx));
          String unit = observationsCursor.getString(unitColIdx);

          // The unit is left out when it is empty or names the dimensionless unit, compared
          // ignoring case.
          if (!TextUtils.isEmpty(unit) && !Dimension.MDC_DIM_DIMLESS.name().equalsIgnoreCase(unit)) {
            jsonObservation.put("unit", unit);
          }
          JSONObject obsrJsonMetaData = new JSONObject();

          // The device is looked up by the observation's device_id. Without a match, only modality
          // goes into meta_data.
          DeviceInfo.UnknownDeviceInfo device = MeasurementHelper.getDevice(observationsCursor.getInt(observationsCursor.getColumnIndex("device_id")));
          if (device != null) {
            obsrJsonMetaData.put("deviceId", device.getDeviceId());
            obsrJsonMetaData.put("deviceName", device.getDeviceName());

          } else {
            log.warn("Didn't get an observation device while upload msmt {}", dataArray.toString());
          }
          obsrJsonMetaData.put("modality", observationsCursor.getString(observationsCursor.getColumnIndex("mode")));
          jsonObservation.put("meta_data", obsrJsonMetaData);
          dataArray.put(jsonObservation);
        }
      }
      jsonMsmt.put("data", dataArray);
      observationJson.put("observation", jsonMsmt);
    } else {
      log.error("Didn't get open msmt and observation cursors....");
    }
    return observationJson;
  }
}

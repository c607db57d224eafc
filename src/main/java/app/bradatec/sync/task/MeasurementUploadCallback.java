/*
 * Tracks one measurement upload in the row addressed by the callback's uri, writing sync_status
 * and sync_result through the content resolver. The row is set to UPLOADING as soon as the
 * callback is built and to FAIL on a transport failure. After a response it gets a status derived
 * from the HTTP code and the body. A successful response also counts an update in the shared
 * SyncResult when one is set and then sends completion; any other response sends an error.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.api.ObservationApi;
import app.bradatec.config.AppContext;
import app.sync.model.SyncContract;
import app.bradatec.sync.BradatecCallback;

public class MeasurementUploadCallback extends BradatecCallback {
  private static final Logger log = LoggerFactory.getLogger(MeasurementUploadCallback.class);

  public MeasurementUploadCallback(Intent service) {
    super(service);
    updateSyncStatus(SyncContract.SyncStatus.UPLOADING);
  }

  private void updateSyncStatus(SyncContract.SyncStatus status) {
    log.debug("updating sync status: " + status);
    // A null status writes nothing. sync_result takes the current response body, or "DONE" when
    // that body is empty.
    if (status != null) {
      ContentValues values = new ContentValues();
      values.put("sync_status", status.name());
      values.put("sync_result", !TextUtils.isEmpty(responseBody) ? responseBody : "DONE");
      final int rows = AppContext.getContext().getContentResolver().update(uri, values, null, null);
      log.debug("Updated {} rows for msmt upload", rows);
    }
  }

  @Override public void onFailure(Call call, IOException e) {
    updateSyncStatus(SyncContract.SyncStatus.FAIL);
    super.onFailure(call, e);
  }

  @Override public void onResponse(Call call, Response response) throws IOException {
    super.onResponse(call, response);
    log.debug("Got response from server when uploading msmst: " + response.body());
    SyncContract.SyncStatus status = SyncContract.SyncStatus.FAIL;
    if (response.isSuccessful()) {
      // Code 202 is taken as ACCEPTED without reading the body. Other success codes are mapped
      // from response.status in the JSON body.
      if (responseCode != 202) {
        log.info("The measurement has been upload to the server");
        try {
          JSONObject jsonResponse = new JSONObject(responseBody);
          JSONObject jsonResp = jsonResponse.getJSONObject("response");
          // A missing status gives null, and valueOf then throws NullPointerException; an unknown
          // letter throws IllegalArgumentException. Both are caught below and leave the status at
          // FAIL. Example: {"response":{"status":"P"}} with code 200 yields ACCEPTED.
          ObservationApi.Status observationStatus = ObservationApi.Status.valueOf(jsonResp.optString("status", null));
          switch (observationStatus) {
            case F:
              status = SyncContract.SyncStatus.FAIL;
              break;
            case C:
              status = SyncContract.SyncStatus.OK;
              break;
            case P:
              status = SyncContract.SyncStatus.ACCEPTED;
              break;
          }
        } catch (JSONException | IllegalArgumentException | NullPointerException je) {
          log.error("Couldn't understand the response from the server when uploading a msmt: " + je);
        }
      } else {
        log.info("The measurement has been ACCEPTED");
        status = SyncContract.SyncStatus.ACCEPTED;
      }
      // Counted for every successful HTTP response, including one whose body maps to FAIL.
      if (syncResult != null) {
        syncResult.stats.numUpdates++;
      }
      sendCompletion();
    } else {
      // 410 is only logged and ends as FAIL like any other error code.
      if (responseCode == 410) {
        log.debug("Got an HTTP GONE for " + uri);
      }
      status = SyncContract.SyncStatus.FAIL;
      sendError(null, null);
    }

    // persist the resulting sync status of the measurement
    updateSyncStatus(status);
  }
}

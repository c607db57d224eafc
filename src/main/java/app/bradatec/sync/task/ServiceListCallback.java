/*
 * Handles the answer to the service list request: a successful response body is parsed as JSON and
 * stored through BradatecService.storeServices, then completion is sent. A body that cannot be
 * parsed or stored ends in sendError with the request URL and the exception. An unsuccessful
 * response ends in sendError with the URL alone.
 */
package app.bradatec.sync.task;

import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.sync.BradatecCallback;
import app.device.profile.BradatecService;

public class ServiceListCallback extends BradatecCallback {

  private static final Logger log = LoggerFactory.getLogger(ServiceListCallback.class);

  public ServiceListCallback(Intent completionIntent) {
    super(completionIntent);
  }

  @Override public void onResponse(Call call, Response response) throws IOException {
    super.onResponse(call, response);
    if (response.isSuccessful()) {
      try {
        JSONObject serviceJson = new JSONObject(responseBody);
        BradatecService.storeServices(serviceJson);
        log.debug("Action list services remotely handled");
        sendCompletion();
      } catch (BradatecService.ServiceException | JSONException e) {
        log.error("Couldn't parse the service definition from the server", e);
        sendError(e, call.request().url().toString());
      }
    } else {
      log.error("Couldn't download the list of services successfully! Response code {}", responseCode);
      sendError(null, call.request().url().toString());
    }
  }
}

/*
 * Finishes a settings post from TokenRegistrationTask. A successful response discards the pending
 * push token so later runs stop resending it. Any other response keeps the token stored, to be
 * posted again on the next run, and reports an error through sendError.
 */
package app.bradatec.sync.task;

import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;

public class TokenSettingsCallback extends BradatecCallback {

  private static final Logger log = LoggerFactory.getLogger(TokenSettingsCallback.class);

  public TokenSettingsCallback(Intent completionIntent) {
    super(completionIntent);
  }

  @Override public void onResponse(Call call, Response response) throws IOException {
    super.onResponse(call, response);

    if (response.isSuccessful()) {
      log.debug("We sent the settings correctly to BRADATEC - will forget the pending push token");
      TokenRegistrationTask.discardPendingToken(AppContext.getContext());
    } else {
      log.error("Couldn't send settings to BRADATEC - won't persist the new push token: {}", response);
      sendError(null, null);
    }
  }
}

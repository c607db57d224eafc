/*
 * Fetches the service list with one GET to the address from
 * ApplicationConfigPreferences.getMbraceUri, ignoring the uris passed in. Status 1 is reported
 * before the request. ServiceListCallback, given an ACTION_LIST_SERVICES completion intent, parses
 * and stores the answer, and the task itself returns null.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceListTask extends SyncTask {

  private static final Logger log = LoggerFactory.getLogger(ServiceListTask.class);

  public ServiceListTask(ResultReceiver receiver) {
    super(receiver);
  }

  @Override
  protected SyncResult doInBackground(final Uri... uris) {
    saveThreadName();
    log.debug("action list services");
    sendStatus(1);
    Intent completionIntent = new Intent("ACTION_LIST_SERVICES");
    HttpUrl mbraceUrl = HttpUrl.parse(ApplicationConfigPreferences.getMbraceUri().toString());
    executeGet(mbraceUrl, new ServiceListCallback(completionIntent));
    restoreThreadName();
    return null;
  }
}

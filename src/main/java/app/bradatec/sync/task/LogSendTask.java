/*
 * Packs the app's databases, private files and preferences into a zip archive and uploads it for
 * each event uri given to the task. doInBackground wraps every uri in an intent. That intent
 * supplies the event uri and also serves as the completion intent of a LogUploadCallback, which
 * finishes the event once the upload answers. Errors while building the archive or the address are
 * handled here instead: the event is set to DONE_FAIL, status 2 is reported and the exception is
 * tracked.
 */
package app.bradatec.sync.task;

import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.log.export.LogArchive;
import app.net.headers.HttpUtils;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.diabcare.provider.EventContract;

public class LogSendTask extends SyncTask {

  private static final Logger log = LoggerFactory.getLogger(LogSendTask.class);

  private final Context context = AppContext.getContext();

  public LogSendTask() {
    super(null);
  }

  /**
   * Builds the log archive and uploads it to the log target of the event.
   *
   * @param intent the Intent with the {@link Uri} of the event
   */
  private void sendLog(Intent intent) {
    try {
      LogArchive.ArchiveBuilder builder = LogArchive.ArchiveBuilder.create();
      builder.addDatabases(context);
      builder.addPrivateFiles(context);
      builder.addPreferences(context);
      File zipFile = builder.build();
      LogUploadCallback logUploadCallback = new LogUploadCallback(intent, zipFile);
      // The callback receives the archive and deletes it once the upload has ended.
      putFile(HttpUrl.parse(buildLogUri(intent).toString()), zipFile, logUploadCallback);
    } catch (IOException ioe) {
      log.error("Couldn't open the zip file for creation while sending app log");
      EventContract.setResult(intent.getData(), EventContract.EventStatus.DONE_FAIL, ioe.getMessage());
      sendStatus(2);
      PiwikAnalytics.trackException(ioe);
    } catch (IllegalArgumentException e) {
      String message = "Couldn't send the zip file because: " + e.getMessage();
      log.error(message);
      EventContract.setResult(intent.getData(), EventContract.EventStatus.DONE_FAIL, e.getMessage());
      sendStatus(2);
      PiwikAnalytics.trackException(e);
    }
  }

  @Override protected SyncResult doInBackground(Uri... params) {
    saveThreadName();
    // Each uri is handled in turn, and its upload finishes asynchronously in the callback. The
    // task returns null rather than a SyncResult.
    for (Uri uri : params) {
      sendLog(new Intent("ACTION_SEND_LOG").setData(uri));
      restoreThreadName();
    }
    return null;
  }

  /**
   * The base url goes through withTrailingSlash, then the event's log target is appended. The
   * joined string goes through withTrailingSlash again before URI.create parses it.
   */
  private URI buildLogUri(Intent intent) {
    return URI.create(HttpUtils.withTrailingSlash(HttpUtils.withTrailingSlash(baseUrl)
        + EventContract.getLogTarget(intent.getData())));
  }


}

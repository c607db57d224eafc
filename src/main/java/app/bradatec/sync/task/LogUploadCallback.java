/*
 * Completes a log upload started by LogSendTask: the inherited callback handling runs first, then
 * the event's outcome is recorded and the archive removed. A successful response also starts an
 * EventConfirmTask for the event uri before sendCompletion, while any other response calls
 * sendError. A transport failure only deletes the archive here and leaves the event result to the
 * base class.
 */
package app.bradatec.sync.task;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.diabcare.provider.EventContract;

/**
 * On success, confirms the event and sends completion. Otherwise the event is marked DONE_FAIL.
 * The temporary archive is deleted either way.
 */
public class LogUploadCallback extends BradatecCallback {
  private static final Logger log = LoggerFactory.getLogger(LogUploadCallback.class);

  /**
   * Archive built by LogSendTask. It may be null, in which case every deletion step is skipped.
   */
  private final File zipFile;

  public LogUploadCallback(Intent completionIntent, File zipFile) {
    super(completionIntent);
    this.zipFile = zipFile;
  }

  @Override public void onFailure(Call call, IOException e) {
    super.onFailure(call, e);
    if (zipFile != null && !zipFile.delete()) {
      log.warn("Couldn't delete the temp zip file: " + zipFile.getAbsolutePath());
    }
  }

  @Override public void onResponse(Call call, Response response) throws IOException {
    super.onResponse(call, response);
    // NEW is only a starting value, because both branches below replace it. The result written at
    // the end is therefore DONE_OK or DONE_FAIL.
    EventContract.EventStatus status = EventContract.EventStatus.NEW;

    if (response.isSuccessful()) {
      status = EventContract.EventStatus.DONE_OK;

      new EventConfirmTask().execute(uri);

      // the uploaded archive is no longer needed
      if (zipFile != null) {
        if (zipFile.delete()) {
          log.debug("File " + zipFile.getAbsolutePath() + " deleted");
        } else {
          log.warn("Couldn't delete the temp zip file: " + zipFile.getAbsolutePath());
        }
      }
      sendCompletion();
    } else {
      status = EventContract.EventStatus.DONE_FAIL;
      if (zipFile != null && !zipFile.delete()) {
        log.warn("Couldn't delete the temp zip file: " + zipFile.getAbsolutePath());
      }
      sendError(null, null);
    }
    // Runs for both outcomes and stores the response body next to the status.
    EventContract.setResult(uri, status, responseBody);
  }
}

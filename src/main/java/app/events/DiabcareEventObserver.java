package app.events;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.security.authentication.userpin.UserPin;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.diabcare.gui.ResetConfirmationActivity;
import at.ac.valvorix.diabcare.provider.EventContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import at.ac.valvorix.diabcare.sync.ObservationSyncAdapter;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.bradatec.sync.task.EventConfirmTask;
import app.bradatec.sync.task.LogSendTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentObserver for diabcare events
 *
 */
public class DiabcareEventObserver extends ContentObserver {
  private static final Logger LOG = LoggerFactory.getLogger(DiabcareEventObserver.class);

  private DiabcareEventObserver() {
    // The main-looper handler makes onChange run on the main thread, so the queries, deletes and
    // toasts below run there too.
    super(new Handler(Looper.getMainLooper()));
  }

  /**
   * Register a content observer for the events.
   * @return created observer
   */
  public static ContentObserver register() {
    LOG.debug("Registering content observer for events");
    final DiabcareEventObserver observer = new DiabcareEventObserver();
    // notifyForDescendants is true so changes to single event uris (CONTENT_URI plus id) also
    // trigger onChange.
    AppContext.getContext().getContentResolver().registerContentObserver(EventContract.CONTENT_URI, true, observer);
    // Keep this instance for unregister. Each call registers another observer.
    return observer;
  }

  /**
   * Get the event type of the Uri in the DB
   *
   * @param uri The uri we want to retrieve the event type for
   * @return event type
   */
  private EventContract.EventType getEventType(Uri uri) {
    LOG.debug("Retrieving type for: " + uri);
    Cursor cursor = AppContext.getContext().getContentResolver().query(uri, new String[]{"type"}, null, null, null);
    // Close the cursor before throwing so it is not leaked. A missing row throws out of onChange;
    // an unknown type string closes the event with a reason and gives null.
    if (cursor.moveToFirst() == false) {
      cursor.close();
      throw new IllegalArgumentException("Uri: '" + uri + "' doesn't point to an event -> " +
              "no event type can be identified.");
    }
    String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
    LOG.debug("Type: " + type);
    cursor.close();
    try {
      return EventContract.EventType.valueOf(type);
    } catch (IllegalArgumentException e) {
      LOG.warn("Unknown event type '" + type + "' for " + uri + " - ignoring");
      NotificationHelper.NotificationHelperService.markEventHandled(uri, "Unknown event type: " + type);
      return null;
    }
  }

  /**
   * Handle event change.
   *
   * @param selfChange were we the one changing it?
   */
  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    LOG.debug("Detected event content changed! Self: " + selfChange);
    // Only one event is handled per change, the NEW event with the oldest ts_last_op. Other NEW
    // events wait for later changes.
    Uri resetAppUri = findNewEventUri();
    EventContract.EventType eventType = resetAppUri != null ? getEventType(resetAppUri) : null;
    if (eventType != null) {
      NotificationHelper helper = new NotificationHelper();
      switch (eventType) {
        case RESET_APPLICATION:
          //notify the user to confirm the app reset
          LOG.debug("Latest evt is of type reset app");
          showToast(R.string.event_reset_application);
          Intent intent = new Intent(AppContext.getContext(), ResetConfirmationActivity.class);
          intent.setData(resetAppUri);
          intent.setAction(ResetConfirmationActivity.ResetType.RESET_CONFIRMATION_APPLICATION.toString());
          //needed to start an activity from outside an activity
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          //bring an already running instance to the front
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          // Keyed by the md5 of the event uri, so the key is the same every time for a given
          // event.
          int notID = helper.notifyWithResources(StringUtils.md5(resetAppUri.toString()),
                  NotificationHelper.ERROR_NOTIFICATION_ID, R.string.reset_application_notification,
                  R.string.reset_notification_title, R.drawable.launcher_notification, intent);
          LOG.debug("Created notification for app reset: {}", notID);
          // Only marked as processing. Unlike the automatic events below, no EventConfirmTask runs
          // here.
          EventContract.markProcessing(AppContext.getContext(), resetAppUri);
          break;
        case RESET_AAP:
          //notify the user to confirm the AAP reset
          LOG.debug("Latest evt is of type reset application access pin");
          showToast(R.string.event_reset_aap);
          // Without a PIN for the account there is nothing to reset, so the event is closed with a
          // reason instead of prompting.
          if (UserPin.isSet(AppContext.getContext(), AccountUtils.getAccount(AppContext.getContext())) == false) {
            LOG.warn("We've got an reset AAP event, yet there is no AAP set - ignoring");
            NotificationHelper.NotificationHelperService.markEventHandled(resetAppUri, "No AAP set to reset by event");
          } else {
            LOG.debug("Launching Reset AAP activity");
            intent = new Intent(AppContext.getContext(), ResetConfirmationActivity.class);
            intent.setData(resetAppUri);
            intent.setAction(ResetConfirmationActivity.ResetType.RESET_CONFIRMATION_APP_ACCESS_PIN.toString());
            //needed to start an activity from outside an activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //bring an already running instance to the front
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notID = helper.notifyWithResources(StringUtils.md5(resetAppUri.toString()),
                    NotificationHelper.ALERT_NOTIFICATION_ID, R.string.reset_application_notification,
                    R.string.reset_notification_title, R.drawable.launcher_notification, intent);
            LOG.debug("Created notification for reset app access pin: {}", notID);
            EventContract.markProcessing(AppContext.getContext(), resetAppUri);
          }
          break;
        case SEND_LOG:
          //send the logs
          LOG.debug("Latest evt is of type send log");
          showToast(R.string.event_send_log);
          final LogSendTask task = new LogSendTask();
          // The task receives the event uri. This branch neither sets a result nor marks the
          // event.
          task.execute(resetAppUri);
          break;
        case CARE_PAUSE:
          //performed automatically
          LOG.debug("Latest evt is of type care pause -> pausing care");
          // Applied without asking the user. The result is recorded before the confirmation task
          // starts.
          ApplicationConfigPreferences.setCarePause(true);
          EventContract.setResult(resetAppUri, EventContract.EventStatus.DONE_OK, "");
          markProcessed(resetAppUri);
          break;
        case CARE_RESUME:
          //performed automatically
          LOG.debug("Latest evt is of type care resume -> setting care pause to false");
          ApplicationConfigPreferences.setCarePause(false);
          EventContract.setResult(resetAppUri, EventContract.EventStatus.DONE_OK, "");
          markProcessed(resetAppUri);
          break;
        case REQUEST_SYNC:
          LOG.debug("The server requested an observation sync");
          ObservationSyncAdapter.requestSync(true, null);
          EventContract.setResult(resetAppUri, EventContract.EventStatus.DONE_OK, "");
          markProcessed(resetAppUri);
          break;
        case PROFILE_FLUSH:
          LOG.debug("The server requested to flush the profile cache");
          // A null selection deletes every profile row. The in-memory cache is cleared as well, so
          // neither keeps old profiles.
          int delRows = AppContext.getContext().getContentResolver().delete(ObservationProfileContract.ProfileTable.CONTENT_URI, null, null);
          LOG.debug("expunged {} profiles from DB", delRows);
          AbstractObservationProfile.ObservationProfileFactory.clearCache();
          EventContract.setResult(resetAppUri, EventContract.EventStatus.DONE_OK, "");
          markProcessed(resetAppUri);
          break;
        // Other types are neither marked nor given a result, so they keep their status.
        default:
          //ignore
          break;
      }
    } else {
      LOG.debug("No new event...");
    }
  }

  /**
   * Unregister a content observer for the events.
   */
  public static void unregister(ContentObserver observer) {
    LOG.debug("Unregistering content observer for events: {} ", observer);
    // A null observer is accepted and ignored.
    if (observer != null) {
      AppContext.getContext().getContentResolver().unregisterContentObserver(observer);
    }
  }

  /**
   * Confirm a processed event uri via an EventConfirmTask.
   * @param uri diabcare event uri
   */
  private void markProcessed(Uri uri) {
    final EventConfirmTask eventConfirmTask = new EventConfirmTask();
    eventConfirmTask.execute(uri);
  }

  /**
   * Show a toast in debug version only for an event.
   * @param msgId string resource identifier
   */
  private void showToast(int msgId) {
    // Only debuggable builds show a toast. Release builds give no visible feedback from here.
    if (BuildInfo.debuggable) {
      Toast.makeText(AppContext.getContext(), AppContext.getContext()
                      .getString(R.string.toast_event_received, AppContext.getContext().getString(msgId)),
              Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Searches in the DB for an event with NEW status and returns its uri.
   * The list of events is ordered by ts_last_op!
   *
   * @return Uri
   */
  private Uri findNewEventUri() {
    Uri.Builder builder = EventContract.CONTENT_URI.buildUpon();
    // The status value is bound through selectionArgs rather than written into the selection
    // string.
    StringBuilder selection = new StringBuilder("status")
            .append(" = ?");
    String[] selectionArgs = new String[]{EventContract.EventStatus.NEW.name()};
    // Ascending order puts the oldest ts_last_op first, so the first row is the event that has
    // waited longest.
    StringBuilder order = new StringBuilder("ts_last_op")
            .append(" ASC");
    Cursor cursor = AppContext.getContext().getContentResolver().query(builder.build(), null,
            selection.toString(), selectionArgs, order.toString());
    LOG.info("Number of new Events: " + cursor.getCount());
    Uri evtUri;
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
      Uri.Builder b = EventContract.CONTENT_URI.buildUpon();
      // The single-event uri is CONTENT_URI plus the row id; for example, id 42 gives
      // CONTENT_URI/42.
      b.appendPath(Long.toString(id));
      evtUri = b.build();
      LOG.debug("URI of next new event: " + evtUri);
    } else {
      LOG.debug("There is no new event...");
      evtUri = null;
    }
    // Closed on both paths. The returned uri does not depend on the cursor.
    cursor.close();
    return evtUri;
  }
}

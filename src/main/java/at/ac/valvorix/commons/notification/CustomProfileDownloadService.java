/*
 * Turns notification rows whose status is NEW into system notifications for observation profiles,
 * and withdraws them again on ACTION_DELETE. For ACTION_DL_NEW the worker thread walks the NEW
 * rows one at a time. For each row it asks the profile factory for the row's profile through a
 * ProfileFetchTask, then blocks on the shared CountDownLatch until a ProfileResultReceiver gets
 * RC_FINISH and builds the notification. A posted notification sets its row to PENDING and
 * schedules an alarm that sends ACTION_DELETE at the expire time; after each handled profile,
 * other PENDING rows with the same collapse key get ACTION_DELETE queued. ACTION_DELETE cancels
 * the posted notification and its alarm and sets the row to DEPRECATED, while static helpers read
 * and write a row's status through the application context.
 */
package at.ac.valvorix.commons.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.gui.GuiUtil.ToastBuilder;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.notification.store.NotificationContract.NotificationStatus;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call this Service with an Intent: <br/>
 * Action: ACTION_DL_NEW <br/>
 * <br/>
 * to let it download the custom profiles of all new notifications.
 */
public class CustomProfileDownloadService extends IntentService {

    /**
     * Package-visible so ProfileFetchTask logs through the same logger.
     */
    static final Logger log = LoggerFactory.getLogger(CustomProfileDownloadService.class);

    /**
     * Id used together with the nuuid as tag for the question notification; the ACTION_DELETE
     * branch cancels only this id.
     */
    private static final int NOTIFICATION_SYSTEM = 1;

    /**
     * Id for the error notification, also tagged with the nuuid, so an error and a question for
     * the same nuuid are separate notifications.
     */
    private static final int NOTIFICATION_ERROR = 2;

    private static final String ACTION_DL_NEW = "at.ac.valvorix.commons.notification.CustomProfileDownloadService.ACTION_DL_NEW";

    /**
     * Boolean extra; when true, startForegroundIfRequested puts the service in the foreground
     * before the intent is handled.
     */
    private static final String EXTRA_START_FOREGROUND =
            "at.ac.valvorix.commons.notification.CustomProfileDownloadService.EXTRA_START_FOREGROUND";

    /**
     * Fetched again at the start of every onHandleIntent, so scheduleAutoExpire and the delete
     * branch rely on it being set there.
     */
    private AlarmManager alarmManager;

    /**
     * Replaced for each NEW row; the worker awaits it and the receiver's RC_FINISH branch counts
     * it down, so only one profile fetch is outstanding at a time.
     */
    private CountDownLatch latch;

    /**
     * Created per ACTION_DL_NEW intent and package-visible because ProfileFetchTask reads it;
     * showSystemNotification reads it as well, so it must be set before any task runs.
     */
    AbstractObservationProfile.ObservationProfileFactory profileFactory;

    /**
     * Created in onCreate and used by both actions and by startForegroundIfRequested.
     */
    private NotificationHelper notificationHelper;

    public CustomProfileDownloadService() {
        // IntentService uses this name for its worker thread.
        super(CustomProfileDownloadService.class.getName());
    }

    /**
     * Cancels all pending notifications sharing the collapse key of the given one
     */
    private void cancelCollapsedNotifications(NotificationData data) {
        if (data == null) {
            return;
        }
        // Rows without a collapse key never collapse other rows.
        if (!TextUtils.isEmpty(data.collapse)) {

            // Matches other rows with the same key that are still PENDING; the current nuuid is
            // excluded because showSystemNotification may just have marked it PENDING itself.
            String selection = "collapse == ? AND nuuid != ? AND status == ?";

            log.debug("Collapsing all notifications w/ key: '{}' except: '{}' ", data.collapse,
                    data.nUUID);
            Cursor collapseCursor = this.getContentResolver().query(
                    NotificationEntry.CONTENT_URI,
                    new String[] {
                            BaseColumns._ID, "nuuid",
                            "profile" },
                    selection,
                    new String[] {
                            data.collapse, data.nUUID,
                            NotificationStatus.PENDING.toString() }, null);
            int nuuidColumn = collapseCursor
                    .getColumnIndex("nuuid");
            int profileColumn = collapseCursor
                    .getColumnIndex("profile");
            // Each match gets an ACTION_DELETE intent to this service; IntentService queues it and
            // handles it only after the current intent returns, so during a download run the
            // deletes wait until the loop ends.
            while (collapseCursor.moveToNext()) {
                String oldNUUID = collapseCursor.getString(nuuidColumn);
                log.debug("{} will be collapsed due to {}", oldNUUID, data.nUUID);
                String oldProfile = collapseCursor.getString(profileColumn);
                // createDeleteIntent uses only the nuuid of this data; the profile is carried but
                // not read there.
                Intent nIntent = this
                        .createDeleteIntent(new NotificationData(oldNUUID, oldProfile));
                this.startService(nIntent);

                log.debug("Intent sent: " + nIntent.toUri(Intent.URI_INTENT_SCHEME));
            }
            collapseCursor.close();
        }
    }

    /**
     * Builds the ACTION_DELETE intent for one notification with the row URI CONTENT_URI/nuuid as
     * data; onHandleIntent takes the nuuid back from the last path segment.
     */
    private Intent createDeleteIntent(NotificationData data) {
        Intent deleteIntent = new Intent(this, CustomProfileDownloadService.class);
        deleteIntent.setAction(Intent.ACTION_DELETE);
        deleteIntent.setData(NotificationEntry.CONTENT_URI.buildUpon().appendPath(data.nUUID)
                .build());
        return deleteIntent;
    }

    /**
     * Compares the RFC 3339 expire string with the current time; an empty expire, or one parse3339
     * rejects, counts as not expired, so such notifications are still posted.
     */
    private boolean isExpired(NotificationData data) {
        boolean expired = false;
        if (!TextUtils.isEmpty(data.expire)) {
            Time expTime = new Time();
            Time now = new Time();
            now.setToNow();
            try {
                expTime.parse3339(data.expire);
                expired = expTime.before(now);
            }
            catch (TimeFormatException e) {
                log.error("Couldn't understand expire of " + data.expire
                        + " - will assume not expired: " + e);
            }
        }
        return expired;
    }

    /**
     * Sets a one-shot RTC alarm, which does not wake the device, that delivers ACTION_DELETE for
     * this nuuid at the expire time; a null data, empty expire or unparsable expire schedules
     * nothing.
     */
    private void scheduleAutoExpire(NotificationData data) {
        if (data == null) {
            return;
        }
        String expire = data.expire;
        if (TextUtils.isEmpty(expire)) {
            return;
        }
        log.debug("Setting auto expire for {} to {}", data.nUUID, expire);
        // Same action and data as createDeleteIntent, so the delete branch can rebuild an equal
        // PendingIntent with request code 0 and cancel this alarm.
        Intent hideIntent = new Intent(this, CustomProfileDownloadService.class);

        hideIntent.setAction(Intent.ACTION_DELETE);
        hideIntent.setData(NotificationEntry.CONTENT_URI.buildUpon().appendPath(data.nUUID)
                .build());
        Time expireTime = new Time();
        try {
            expireTime.parse3339(data.expire);
        }
        catch (TimeFormatException e) {
            log.error("Couldn't understand expire of " + data.expire + ": " + e);
            return;
        }
        // toMillis(false) honours the parsed time's own DST flag when converting to epoch
        // milliseconds.
        long millis = expireTime.toMillis(false);
        log.debug("Setting auto expire of notification {} to {} ({})", data.nUUID, data.expire,
                millis);
        // Alarms for different nuuids stay apart because their data URIs differ; a second call for
        // the same nuuid replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, millis, PendingIntent.getService(this, 0, hideIntent,
                0));
    }

    /**
     * Posts a message naming the profile id and nuuid under the nuuid tag and NOTIFICATION_ERROR;
     * the ACTION_DELETE branch does not cancel this id.
     */
    private void showErrorNotification(NotificationData data) {
        String nuuid = data.nUUID;
        notificationHelper.notifyWithText(
                nuuid,
                NOTIFICATION_ERROR,
                getString(R.string.questionair_notification_error_msg, data.profile, nuuid),
                getString(R.string.questionair_notification_error_title),
                R.drawable.error_74x74, null);
    }

    /**
     * Called from ProfileResultReceiver on RC_FINISH; looks the profile up by id, builds the
     * question notification and posts it only when not expired, setting the row to PENDING or
     * EXPIRED. A profile the factory cannot return gives the error notification instead, and
     * collapsing of older rows follows in every case.
     */
    private void showSystemNotification(NotificationData data) {
        log.debug("sendingSystemNotification");
        ObservationProfile profile = profileFactory.getProfile(data.profile);
        log.debug("Retrieved profile from factory: " + profileFactory);

        if (profile != null) {
            // Tapping opens the profile's launch activity in edit mode on the profile table URI
            // plus the profile id, carrying this NotificationData as the reason.
            Intent notificationIntent = profile.getLaunchIntent(this);

            notificationIntent.putExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_META_UX",
                    "META_UX_NOTI_Q");

            notificationIntent.setAction(Intent.ACTION_EDIT);
            notificationIntent.setData(ProfileTable.CONTENT_URI.buildUpon()
                    .appendPath(data.profile).build());
            notificationIntent.putExtra(
                    "at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON", data);
            notificationIntent.putExtra(
                    "at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_THANKYOU",
                    true);

            // Two notifications for the same profile have equal action and data here, so the nuuid
            // hash as request code keeps their PendingIntents apart; FLAG_UPDATE_CURRENT refreshes
            // the extras of an existing equal one.
            PendingIntent profileIntent = PendingIntent.getActivity(this, data.nUUID.hashCode(),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            int id = data.nUUID.hashCode();
            Intent closeIntent = this.createDeleteIntent(data);
            // Registered as the delete intent, it goes through the same ACTION_DELETE branch as
            // the expire alarm.
            PendingIntent dismissIntent = PendingIntent.getService(this, id, closeIntent, 0);
            // create the question with some customized behaviour
            Notification.Builder builder = notificationHelper.createBuilder(this)
                    .setSmallIcon(R.drawable.questionair_volker_notification)
                    .setContentTitle(
                            this.resolveNotificationTitle(profile))
                    .setContentIntent(profileIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setOngoing(true)
                    .setDeleteIntent(
                            dismissIntent)
                    .setContentText(getString(R.string.questionair_notification_msg));

            // check if the profile consists of a single question
            List<ObservationProfileElement> elements = profile.listElements();
            // The expandable layout is only tried for a profile with exactly one element; that
            // element's children are taken as the answers.
            if (elements.size() == 1) {
                List<ObservationProfileElement>
                        children =
                        profile.listElements().get(0).listElements();
                    // create fancy notification with the answer in the expanded view
                if (children.size() < 4) {
                    boolean allTextsAreShortEnough = true;

                    for (ObservationProfileElement child : children) {
                        if (child.getReadable().length() > 30) {
                            log.debug("We've found an answer which is too long for "
                                      + "expandable notifications");
                            allTextsAreShortEnough = false;
                        }
                    }
                    if (allTextsAreShortEnough) {
                        log.debug("preconditions for expandable notifications met");
                        // The expanded view shows the single question's text in full.
                        builder.setStyle(new Notification.BigTextStyle().bigText(elements.get(0)
                                .getReadable()));
                        // j is read before it is incremented. The first answer gets EXTRA_ANSWERS
                        // 0 and request code offset 1, and the third gets 2 and 3. The offset is
                        // added to a base derived from the nuuid.
                        int j = 0;
                        for (ObservationProfileElement element : children) {
                            // Each answer button launches the profile with EXTRA_ANSWERS set to
                            // that answer's index.
                            Intent answer = profile.getLaunchIntent(this);
                            answer.setAction(Intent.ACTION_EDIT);
                            answer
                                    .putExtra(
                                            "at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_ANSWERS",
                                            j);
                            answer
                                    .putExtra(
                                            "at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON",
                                            data);
                            CharSequence text = element.getReadable();
                            // Answer intents share action and component and have no data, so with
                            // equal request codes PendingIntent would reuse one entry and
                            // FLAG_UPDATE_CURRENT would leave every button with the last index.
                            PendingIntent actionIntent =
                                    PendingIntent.getActivity(this,
                                            31 * data.nUUID.hashCode() + ++j, answer,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.addAction(R.drawable.dialog_ok_3_32x32, text, actionIntent);
                        }
                        // 2 equals Notification.PRIORITY_MAX; it is raised only when answer
                        // actions were added.
                        builder.setPriority(2);
                    }

                }
                else {
                    log.debug("Too many answers found - not using expandable notification");
                }
            }
            // show a new notification w/ intent allowed to be invoked the next time
            if (!isExpired(data)) {
                scheduleAutoExpire(data);
                notificationHelper.postNotification(data.nUUID, NOTIFICATION_SYSTEM,
                        builder.build());
                log.debug("System notification created: " + data.nUUID + " expire " + data.expire);
                // PENDING marks it as shown and unanswered; isNotificationFinished treats only
                // this status as unfinished, and collapsing searches for it.
                updateStatus(data, NotificationStatus.PENDING);
            }
            else {
                log.warn("Got an already expired notification: " + data.nUUID + " (" + data.expire
                        + ")");
                updateStatus(data, NotificationStatus.EXPIRED);
            }

        }
        else {
            log.error("Couldn't get the profile for notification: " + data + " from factory: " +
                    this.profileFactory);
            // The row's status is not changed here; only the receiver's RC_ERROR branch writes
            // ERROR.
            showErrorNotification(data);
        }
        // Runs for posted, expired and missing profiles alike.
        cancelCollapsedNotifications(data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationHelper = new NotificationHelper();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; ACTION_DL_NEW posts
     * notifications for NEW rows, ACTION_DELETE withdraws one, and any other action only gets the
     * foreground request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("onHandleIntent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
        // Done first so the service is in the foreground before any long work when the caller
        // asked for it.
        this.startForegroundIfRequested(intent);
        this.alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        if (ACTION_DL_NEW.equals(intent.getAction())) {
            // A fresh factory for each download run; ProfileFetchTask and showSystemNotification
            // both read this field.
            profileFactory = ObservationProfileFactory.create(this);

            log.debug("Downloading new custom profiles for notifications");

            // query all notifications with status NEW
            Cursor cursor = this.getContentResolver().query(NotificationEntry.CONTENT_URI, null,
                    "status == ?",
                    new String[] { NotificationStatus.NEW.toString() }, null);

            // Column indexes are looked up once and reused for every row.
            int profileColumn = cursor
                    .getColumnIndex("profile");
            int expireColumn = cursor
                    .getColumnIndex("expire");
            int collapseColumn = cursor
                    .getColumnIndex("collapse");
            int nuuidColumn = cursor
                    .getColumnIndex("nuuid");

            log.debug("Found {} 'NEW' notifications to handle", cursor.getCount());

            // Rows are handled strictly in turn: the next row is read only after the latch for the
            // current one is released.
            while (cursor.moveToNext()) {
                log.debug("Handling new notification number: " + cursor.getPosition());
                NotificationData
                        notificationData =
                        new NotificationData(
                                cursor.getString(nuuidColumn),
                                cursor.getString(profileColumn),
                                cursor.getString(expireColumn),
                                cursor.getString(collapseColumn));

                // The receiver holds this row's data so the result handler builds or fails the
                // right notification.
                ProfileResultReceiver receiver =
                        new ProfileResultReceiver(notificationData);
                ProfileFetchTask task = new ProfileFetchTask(this, receiver);
                Thread profileFetchThread = new Thread(task);
                // The latch is set before the task runs, so a result the main looper handles at
                // once counts down this notification's latch.
                latch = new CountDownLatch(1);
                // run() is called directly, so the fetch executes on this worker thread; results
                // still arrive through the receiver's main-looper handler.
                profileFetchThread.run();
                log.debug("Waiting for some result from the factory while getting custom profile");
                try {
                    // Returns only after RC_FINISH reaches the receiver; the other result codes do
                    // not count down.
                    latch.await();
                }
                catch (InterruptedException e) {
                    // On interrupt the loop simply moves on to the next row.
                    log.error("Latch broken: " + e);
                }
                log.debug("Next notification");
            }
            cursor.close();
        }
        else if (Intent.ACTION_DELETE.equals(intent.getAction())) {
            log.debug("Cancelling notification: " + intent.getData());
            // Without a data URI there is nothing to identify, and the intent is ignored.
            if (intent.getData() != null) {
                // The last path segment is the nuuid, the tag the system notification was posted
                // with.
                notificationHelper.cancelNotification(intent.getData().getLastPathSegment(),
                        NOTIFICATION_SYSTEM);
                // PendingIntent matching ignores extras and compares action and data, so this
                // equals the one from scheduleAutoExpire and drops the pending expire alarm for
                // this nuuid.
                alarmManager.cancel(PendingIntent.getService(this, 0, intent, 0));
                ContentValues updateVals = new ContentValues();
                updateVals.put("status", NotificationStatus.DEPRECATED.toString());
                // DEPRECATED makes isNotificationFinished report the notification as finished.
                int updatedColumns =
                        this.getContentResolver().update(intent.getData(), updateVals, null, null);
                log.debug("Updated {} columns while cancelling notification {}",
                        updatedColumns,
                        intent.getData().getLastPathSegment());
            }

        }
        log.debug("onHandleIntent finished");
    }

    /**
     * Receives factory results for one NotificationData; its handler is bound to the main looper,
     * so results dispatched through it run on the main thread while the worker thread waits on the
     * latch.
     */
    @SuppressLint("ParcelCreator")
    final class ProfileResultReceiver extends ObservationProfileFactoryResultReceiver {

        /**
         * Also read by ProfileFetchTask to pick the profile id to fetch.
         */
        final NotificationData data;

        public ProfileResultReceiver(NotificationData data) {
            super(new Handler(Looper.getMainLooper()));
            this.data = data;
            log.debug("Receiver created: " + this + " for nuuid: "
                    + data.nUUID);
        }

        /**
         * RC_OK and RC_DOWNLOAD are progress reports and only log; RC_ERROR marks the row ERROR
         * and posts the error notification; RC_FINISH builds the question notification and then
         * releases the waiting worker.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.debug("Received result: " + resultCode);
            switch (resultCode) {
            case RC_OK: // loading succeeded
                log.debug("Loading of profile completed successfully");
                break;
            case RC_DOWNLOAD: // download in progress
                log.debug("Currently downloading a profile ...");
                break;
            case RC_ERROR: // download / load failed
                log.warn("Couldn't download / load profile: "
                        + data.nUUID);
                ContentValues updateVals = new ContentValues();
                updateVals.put("status", NotificationStatus.ERROR.toString());
                int updated = getContentResolver()
                        .update(NotificationEntry.CONTENT_URI.buildUpon()
                                .appendPath(this.data.nUUID)
                                .build(), updateVals, null, null);

                log.debug("Updated because of an error: " + updated);
                showErrorNotification(this.data);
                break;
            case RC_FINISH: // profile is available
                showSystemNotification(this.data);
                log.debug("Releasing Latch .. next notification");
                // Counted down after showSystemNotification returns, so the worker starts the next
                // row only once this row's status has been written.
                latch.countDown();
                break;
            default:
                break;
            }
        }
    }

    /**
     * @param data the notification to check
     * @return whether or not the related notification has already been answered
     */
    public static boolean isNotificationFinished(NotificationData data) {
        // Any status other than PENDING counts as finished, including NEW, EXPIRED, ERROR,
        // DEPRECATED and a missing row, for which getStatus returns null; null data or an unknown
        // status string gives false.
        boolean isFinished = false;
        if (data != null) {
            log.debug("isNotificationFinished: " + data.nUUID);
            try {
                NotificationStatus status = CustomProfileDownloadService
                        .getStatus(data);
                isFinished = !NotificationStatus.PENDING.equals(status);

            }
            catch (IllegalArgumentException e) {
                // valueOf throws IllegalArgumentException for a stored string that names no
                // status; the result then stays false.
                log.error("Couldn't detect the status for notification (assuming NEW): "
                        + data.nUUID);
            }
            log.debug(data.nUUID + " is finished: " + isFinished);
        }
        return isFinished;
    }

    /**
     * Acts only when the intent carries EXTRA_START_FOREGROUND set to true, showing an app-name
     * notification while the service runs.
     */
    private void startForegroundIfRequested(Intent intent) {
        boolean start = intent.getBooleanExtra(EXTRA_START_FOREGROUND, false);
        if (start) {
            log.debug("triggering a foreground notification to allow a call from a bg thread");
            Notification n = notificationHelper.createBuilder(this)
                    .setSmallIcon(R.drawable.launcher_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(
                            getString(R.string.app_name))
                    .setWhen(Clock.now())
                    .build();

            this.startForeground(983267587, n);
            log.debug("Called startforeground w/ notification: {}", n);
        }
    }

    /**
     * Static so it can be called without a service instance; inflates the toast layout against the
     * application context and shows a short already-done message.
     */
    public static void showAlreadyDoneToast() {
        ToastBuilder toastBuilder =
                ToastBuilder.create(AppContext.getContext(),
                        R.layout.nfc_interaction_toast);
        toastBuilder.setDuration(Toast.LENGTH_SHORT);
        toastBuilder.setTextById(R.id.nfcInteractionToastText,
                R.string.multi_q_topic_questionair_already_done);
        toastBuilder.show();
    }

    /**
     * A single-element profile uses that element's readable text; otherwise the profile title,
     * then its text, then the default string resource; a null profile gets the default directly.
     */
    private CharSequence resolveNotificationTitle(ObservationProfile profile) {
        CharSequence result = null;
        if (profile != null) {
            if (profile.listElements().size() == 1) {
                result = profile.listElements().get(0).getReadable();
            }
            else {
                result = profile.getTitle();
                if (TextUtils.isEmpty(result)) {
                    result = profile.getText();
                }
                if (TextUtils.isEmpty(result)) {
                    result = this.getString(R.string.questionair_notification_title);
                }
            }
        }
        else {
            result = this.getString(R.string.questionair_notification_title);
        }
        return result;
    }

    /**
     * Writes the status name into the row CONTENT_URI/nuuid through the application context's
     * resolver, so static callers can use it; a null notification or status does nothing.
     */
    public static void updateStatus(NotificationData notification, NotificationStatus status) {

        if (notification != null && status != null) {
            ContentValues updateVals = new ContentValues();
            updateVals.put("status", status.toString());
            Uri uri = NotificationEntry.CONTENT_URI
                    .buildUpon()
                    .appendPath(
                            notification.nUUID).build();
            int
                    updatedColumns =
                    AppContext.getContext().getContentResolver()
                            .update(uri, updateVals, null, null);

            log.debug("Updated {} columns while setting status of {} to {}", updatedColumns,
                    uri,
                    status.toString());
        }
    }

    /**
     * Reads the status column of the nuuid's row; returns null when no row matches and throws
     * IllegalArgumentException when the stored text names no NotificationStatus constant.
     */
    public static NotificationStatus getStatus(NotificationData data)
            throws IllegalArgumentException {
        Context ctx = AppContext.getContext();
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(NotificationEntry.CONTENT_URI.buildUpon()
                .appendPath(data.nUUID).build(), new String[] { "status" },
                null, null, null);
        NotificationStatus currentStatus = null;
        // Only the first row is read; the nuuid path is expected to select a single row.
        if (c.moveToFirst()) {
            currentStatus = NotificationStatus.valueOf(c.getString(0));
        }
        c.close();
        return currentStatus;
    }
}

/*
 * Feeds a push announcing questionnaire n-1 into PushMessageHandler, then runs the download
 * service it starts until the notification row reads PENDING and a notification with tag n-1 and
 * id 1 is shown. The first test then fires the scheduled expiry alarm through the same service,
 * waits for the row to turn DEPRECATED and sees the notification gone. The second shows that an
 * empty expiry schedules no alarm. The Q_SLEEP profile row is inserted before each push.
 */
package at.ac.valvorix.commons.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.push.PushMessageHandler;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A questionnaire pushed to the device becomes an ongoing notification that opens the
 * questionnaire, and it is withdrawn when its expiry alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnairePushJobTest {

    /**
     * Profile content: one single-page questionnaire Q_SLEEP with a single text element.
     */
    static final String PROFILE = "{\"observation_profile\":[{\"id\":\"Q_SLEEP\",\"representation\":"
            + "\"SinglePageQuestionnaire\",\"language\":\"en\",\"title\":\"Mood\",\"elements\":["
            + "{\"id\":\"MDC_VND_AIT_NOTE\",\"text\":\"How was your day?\",\"representation\":\"text\"}]}]}";

    @Test
    public void pushedQuestionnaireIsNotifiedAndExpires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Expiry one day ahead, cut to whole seconds so toString gives an ISO 8601 instant without
        // a fraction.
        String tomorrow = java.time.Instant.now().plus(1, java.time.temporal.ChronoUnit.DAYS)
                .truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        Uri row = pushQuestionnaire(app, tomorrow);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification("n-1", 1);
        assertNotNull(shown);
        // The intent saved in the content intent is an edit action on a uri whose last segment is
        // the profile name.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_EDIT, open.getAction());
        assertEquals("Q_SLEEP", open.getData().getLastPathSegment());
        assertEquals("PENDING", status(app, row));

        // the expiry alarm withdraws the notification
        ShadowAlarmManager.ScheduledAlarm expiry = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The intent saved in the alarm's pending intent is run through the download service, just
        // as the download was.
        runService(shadowOf(expiry.operation).getSavedIntent());
        // Polls up to 100 rounds of 50 ms, about 5 seconds, because the status may change after
        // startCommand returns.
        for (int i = 0; i < 100 && !"DEPRECATED".equals(status(app, row)); i++) {
            Thread.sleep(50);
        }
        assertEquals("DEPRECATED", status(app, row));
        assertNull(shadowOf(manager).getNotification("n-1", 1));
    }

    @Test
    public void questionnaireWithEmptyExpiryIsNotifiedWithoutAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri row = pushQuestionnaire(app, "");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("PENDING", status(app, row));
        assertNotNull(shadowOf(manager).getNotification("n-1", 1));
        // An empty expiry leaves no alarm scheduled at all.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** Pushes questionnaire n-1 with the given expiry and runs the download it starts, until n-1 is pending. */
    private static Uri pushQuestionnaire(Application app, String expire) throws Exception {
        ContentValues profile = new ContentValues();
        profile.put("name", "Q_SLEEP");
        profile.put("locale", "en");
        profile.put("content", PROFILE);
        app.getContentResolver().insert(ProfileTable.CONTENT_URI, profile);

        String push = "{\"status\":{\"notify\":[{\"nuuid\":\"n-1\",\"profile\":\"Q_SLEEP\","
                + "\"expire\":\"" + expire + "\"}]}}";
        // handlePush reports true for this message.
        assertTrue(new PushMessageHandler(app).handlePush(push.getBytes(StandardCharsets.UTF_8)));
        Intent download;
        // Takes started services in order and skips any that is not the download service.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (!CustomProfileDownloadService.class.getName().equals(download.getComponent().getClassName()));
        runService(download);
        // The row uri is the entry uri with the nuuid appended.
        Uri row = NotificationEntry.CONTENT_URI.buildUpon().appendPath("n-1").build();
        // Each round idles the main looper so work posted back to it runs. The helper returns
        // after 100 rounds even if the row is not yet pending, and the caller asserts the status.
        for (int i = 0; i < 100 && !"PENDING".equals(status(app, row)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return row;
    }

    private static void runService(Intent intent) {
        // create, then startCommand with flags 0 and start id 1, runs the service's start on the
        // test thread.
        Robolectric.buildService(CustomProfileDownloadService.class, intent).create().startCommand(0, 1);
    }

    private static String status(Context context, Uri row) {
        try (Cursor c = context.getContentResolver().query(row, new String[] {"status"}, null, null, null)) {
            // null when no row exists for the uri.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

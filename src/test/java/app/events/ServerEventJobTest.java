package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.bradatec.sync.task.PublicKeyDownloadTask;
import app.bradatec.sync.task.StatusDownloadTask;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.ResetConfirmationActivity;
import at.ac.valvorix.diabcare.provider.EventContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import standin.backend.Backend;

/** Server events are acted on: care pause and resume, sync request, profile flush, reset offered by notification. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void actsOnServerEvents() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        Application app = RuntimeEnvironment.getApplication();
        Backend.Patient patient = backend.patient("4711");
        // The key download is finished before the events are pulled.
        new PublicKeyDownloadTask().execute().get();
        // A profile row is stored first, so the flush has something to delete. The count of 0
        // later shows that it did.
        ContentValues profile = new ContentValues();
        profile.put("name", "MY_DIARY");
        profile.put("locale", "en");
        profile.put("content", "{}");
        app.getContentResolver().insert(ObservationProfileContract.ProfileTable.CONTENT_URI, profile);

        String pause = backend.addEvent("4711", "care.pause", null);
        String flush = backend.addEvent("4711", "profile.flush", null);
        String sync = backend.addEvent("4711", "app.sync", null);
        String reset = backend.addEvent("4711", "app.reset", null);
        new StatusDownloadTask().execute().get();
        // The reset stays PROCESSING because it waits for the user to confirm it from the
        // notification. The other three events end CONFIRMED.
        StartApp.await(() -> "PROCESSING".equals(status(reset)) && "CONFIRMED".equals(status(pause))
                && "CONFIRMED".equals(status(flush)) && "CONFIRMED".equals(status(sync)));
        assertTrue(ApplicationConfigPreferences.isCarePause());
        try (Cursor c = app.getContentResolver().query(ObservationProfileContract.ProfileTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(ShadowContentResolver.getStatus(AccountUtils.getAccount(app), "at.ac.valvorix.herzmobil2.observationprovider").syncRequests > 0);
        // Checks the back end's own status for event entries 1 to 3.
        for (int i = 1; i < 4; i++) {
            assertEquals("confirmed", patient.events.get(i).getString("status"));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must be the reset offer. Its content intent names the
        // confirmation activity and action.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent offer = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResetConfirmationActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("RESET_CONFIRMATION_APPLICATION", offer.getAction());

        backend.addEvent("4711", "care.resume", null);
        new StatusDownloadTask().execute().get();
        // The resume arrives with the second pull, and the wait ends once the pause flag is
        // cleared.
        StartApp.await(() -> !ApplicationConfigPreferences.isCarePause());
        assertFalse(ApplicationConfigPreferences.isCarePause());
    }

    @Test
    public void closesAnEventOfUnknownTypeAndHandlesTheNext() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        new PublicKeyDownloadTask().execute().get();
        // Registered here so the inserted local event is handled. It is unregistered once the
        // awaited event is done.
        ContentObserver observer = DiabcareEventObserver.register();

        // left by a version that knew this type
        newEvent("old-1", "OLD_TYPE");
        String pause = backend.addEvent("4711", "care.pause", null);
        new StatusDownloadTask().execute().get();
        StartApp.await(() -> "CONFIRMED".equals(status(pause)));
        DiabcareEventObserver.unregister(observer);
        // A type the code does not know is closed as DONE_OK and does not block the care pause
        // that follows.
        assertEquals("DONE_OK", status("old-1"));
        assertTrue(ApplicationConfigPreferences.isCarePause());
    }

    @Test
    public void anAccountResetWithNoAccountStaysDone() throws Exception {
        StartApp.prepareHost();
        // Only the back end is started, without activation, so there is no account to reset.
        backend = StartApp.startBackend();
        // The intent's data is the URI of the event row just inserted, which the activity closes.
        Robolectric.buildActivity(ResetConfirmationActivity.class,
                new Intent("RESET_CONFIRMATION_ACCOUNT", newEvent("reset-1", "ACCOUNT_RESET"))).setup();
        assertEquals("DONE_OK", status("reset-1"));
    }

    /**
     * Inserts a NEW event row with an empty payload and a ts_last_op of 1, and returns the row URI
     * the provider gives back.
     */
    private static Uri newEvent(String uuid, String type) {
        ContentValues event = new ContentValues();
        event.put("uuid", uuid);
        event.put("type", type);
        event.put("status", EventContract.EventStatus.NEW.name());
        event.put("payload", "");
        event.put("ts_last_op", 1L);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(EventContract.CONTENT_URI, event);
    }

    /**
     * Returns null when no row has this uuid. That lets await conditions run before the event is
     * stored.
     */
    private static String status(String uuid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventContract.CONTENT_URI,
                new String[] {"status"}, "uuid = ?", new String[] {uuid}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

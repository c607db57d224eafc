package app.bradatec.sync.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.profile.BradatecService;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.push.fcm.KmcFcmListenerService;
import at.ac.valvorix.diabcare.StartApp;
import standin.backend.Backend;

/** The server's public key, the FCM token registration and the care-pause state from the back end. */
@RunWith(RobolectricTestRunner.class)
public class KeyTokenCarePauseJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void fetchesKeyRegistersTokenAndReadsCarePause() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        Backend.Patient patient = backend.patient("4711");

        new PublicKeyDownloadTask().execute().get();
        StartApp.await(() -> BradatecService.loadSelected().getPubKey() != null);
        assertTrue(BradatecService.loadSelected().getPubKey().contains("BEGIN PUBLIC KEY"));

        Robolectric.buildService(KmcFcmListenerService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-2")).create().startCommand(0, 1);
        StartApp.await(() -> patient.settings != null);
        assertEquals("fcm-2", patient.settings.getString("fcm"));
        assertTrue(patient.settings.has("psk"));
        StartApp.await(() -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains("PendingRegistrationToken"));

        // the care team pauses the care; while the app has not confirmed it, the care goes on
        backend.addEvent("4711", "care.pause", null);
        new EventSyncTask().execute(EventSyncTask.eventUri("care")).get();
        StartApp.await(() -> true);
        assertFalse(ApplicationConfigPreferences.isCarePause());
        // the app takes the event in and confirms it; from then on the back end reports the pause
        new StatusDownloadTask().execute().get();
        StartApp.await(() -> "confirmed".equals(patient.events.get(0).optString("status")));
        ApplicationConfigPreferences.setCarePause(false);
        new EventSyncTask().execute(EventSyncTask.eventUri("care")).get();
        StartApp.await(() -> true);
        assertTrue(ApplicationConfigPreferences.isCarePause());
    }
}

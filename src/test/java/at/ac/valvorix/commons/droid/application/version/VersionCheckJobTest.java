/*
 * Checks the VersionChecker intent service in two ways. A check whose stored last-check time lies
 * inside the blackout reports CHECK_TOO_EARLY and shows no dialog. The check that the main screen
 * starts reads the store version from CloudServices, offers 2.8.0 with a dialog whose positive
 * button opens the store link, and stays silent once the store shows 2.7.0. The service runs
 * synchronously through handleIntent, and the main looper is idled afterwards so the receiver's
 * result and any dialog are delivered.
 */
package at.ac.valvorix.commons.droid.application.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import standin.cloud.CloudServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The update check service and its offer. A check inside the six hour blackout is answered
 * "too early" without a lookup; the check the main screen starts reads the store page (the cloud
 * stand-in's), offers a newer version with a link to the store and stays silent on the same one.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckJobTest {

    @Test
    public void checkWithinBlackoutIsTooEarly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The last check is stored as one hour ago: 60 * 60 * 1000 = 3,600,000 ms before now.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("VersionChecker.LastCheck", System.currentTimeMillis() - 60 * 60 * 1000).commit();
        // A one-element array lets the anonymous receiver write the code; -1 means no result
        // arrived.
        int[] result = {-1};
        VersionChecker.VersionCheckResultReceiver receiver = new VersionChecker.VersionCheckResultReceiver(activity, new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
                // The superclass handler still runs, so the assertion below checks that the
                // receiver's own handling shows no dialog for this code.
                super.onReceiveResult(resultCode, resultData);
            }
        };
        Intent check = new Intent(activity, VersionChecker.class).setAction(VersionChecker.ACTION_CHECK_UPDATE)
                .putExtra(VersionChecker.EXTRA_RESULTRECEIVER, receiver);
        Robolectric.buildIntentService(VersionChecker.class, check).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(VersionChecker.CHECK_TOO_EARLY, result[0]);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionOnTheStorePageIsOfferedAndTheSameOneIsNot() throws Exception {
        CloudServices cloud = new CloudServices();
        try {
            StartApp.prepareHost();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent check = shadowOf(activity).getNextStartedService();
            // The main screen starts several services, so started intents are skipped until the
            // update-check one.
            while (!VersionChecker.ACTION_CHECK_UPDATE.equals(check.getAction())) {
                check = shadowOf(activity).getNextStartedService();
            }
            // The store version is set after the intent is captured but before it runs, so the
            // lookup sees 2.8.0.
            cloud.setStoreVersion(activity.getPackageName(), "2.8.0");
            Robolectric.buildIntentService(VersionChecker.class, check).create().handleIntent();
            ShadowLooper.idleMainLooper();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent store = shadowOf(activity).getNextStartedActivity();
            // Clicking the offer may start more than one activity, so these are skipped until the
            // ACTION_VIEW that opens the store link.
            while (!Intent.ACTION_VIEW.equals(store.getAction())) {
                store = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

            // past the blackout, the page shows the installed version
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("VersionChecker.LastCheck", 0).commit();
            cloud.setStoreVersion(activity.getPackageName(), "2.7.0");
            Robolectric.buildIntentService(VersionChecker.class, check).create().handleIntent();
            ShadowLooper.idleMainLooper();
            // The latest dialog is still the first offer, so 2.7.0 produced no new one and no
            // update is flagged.
            assertSame(offer, ShadowDialog.getLatestDialog());
            assertFalse(VersionChecker.isUpdateAvailable(activity));
        } finally {
            cloud.stop();
        }
    }
}

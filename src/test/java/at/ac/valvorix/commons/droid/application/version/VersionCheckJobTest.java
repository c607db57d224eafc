package at.ac.valvorix.commons.droid.application.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * E6: the update check service and its offer. The store page it reads is a fixed https URL in the
 * code (play.google.com), so no lookup is made here: a check inside the six hour blackout is
 * answered "too early" without one, and a found update is offered with a link to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckJobTest {

    @Test
    public void checkWithinBlackoutIsTooEarlyAndAnUpdateIsOfferedWithTheStoreLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("VersionChecker.LastCheck", System.currentTimeMillis() - 60 * 60 * 1000).commit();
        int[] result = {-1};
        VersionChecker.VersionCheckResultReceiver receiver = new VersionChecker.VersionCheckResultReceiver(activity, new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
                super.onReceiveResult(resultCode, resultData);
            }
        };
        Intent check = new Intent(activity, VersionChecker.class).setAction(VersionChecker.ACTION_CHECK_UPDATE)
                .putExtra(VersionChecker.EXTRA_RESULTRECEIVER, receiver);
        Robolectric.buildIntentService(VersionChecker.class, check).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(VersionChecker.CHECK_TOO_EARLY, result[0]);
        assertNull(ShadowDialog.getLatestDialog());

        receiver.send(VersionChecker.CHECK_UPDATE_AVAIALABLE, Bundle.EMPTY);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}

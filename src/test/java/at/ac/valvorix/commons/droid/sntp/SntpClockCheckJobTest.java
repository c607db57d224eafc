package at.ac.valvorix.commons.droid.sntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.commons.droid.sntp.gui.SntpOffsetWarning;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;

import java.time.Clock;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The main screen checks the clock against the SNTP server of its setting and warns on a large offset. */
@RunWith(RobolectricTestRunner.class)
public class SntpClockCheckJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
        ApplicationConfigPreferences.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(RuntimeEnvironment.getApplication().getString(R.string.sntp_server_key)).commit();
    }

    private Activity startMain(Clock serverClock) throws Exception {
        StartApp.prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        // the app's own setting points at the stand-in
        ApplicationConfigPreferences.getAppPreferences(app).edit()
                .putString(app.getString(R.string.sntp_server_key), "127.0.0.1").commit();
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        try (SntpServer server = new SntpServer(serverClock)) {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the user has closed the start's other dialogs (new config hint)
            DialogDispatcher.getInstance().release();
            // the check runs off the UI thread and reports back on it
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            return main;
        }
    }

    @Test
    public void clockTwoMinutesOffShowsWarningThatOpensDateSettings() throws Exception {
        Activity main = startMain(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(2)));

        DialogFragment warning = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag(SntpOffsetWarning.class.getSimpleName());
        assertNotNull(warning);
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
    }

    @Test
    public void clockInStepWithServerShowsNoWarning() throws Exception {
        Activity main = startMain(Clock.systemUTC());

        assertNull(main.getFragmentManager().findFragmentByTag(SntpOffsetWarning.class.getSimpleName()));
    }
}

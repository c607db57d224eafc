/*
 * Drives the main screen through the inactivity timer. After the configured UI timeout the exit
 * confirmation dialog appears; left alone, it confirms itself and starts the exit screen with the
 * auto-close extra, and both activities finish. The second test shows that user interaction
 * restarts the delay and that cancelling keeps the screen and arms the timer again. Both tests
 * start through startMain, which writes a delay setting and turns the missing-account hint off;
 * restoreSettings undoes exactly those changes.
 */
package at.ac.valvorix.commons.droid.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;


import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After the inactivity timeout the screen asks to close, clicks OK by itself and ends in ExitActivity. */
@RunWith(RobolectricTestRunner.class)
public class InactivityAutoCloseJobTest {

    /**
     * Key of the boolean extra that the exit intent must carry when the close happened by itself.
     */
    private static final String AUTOCLOSE = "at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE";

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        // Undoes startMain's changes: the dispatcher, the hint flag, then the delay setting
        // written there.
        DialogDispatcher.getInstance().release();
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
        // Removing the key lets later tests read the default delay again.
        ApplicationConfigPreferences.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(RuntimeEnvironment.getApplication().getString(R.string.autocommit_delay_key)).commit();
    }

    /**
     * Returns a MainActivity that has gone through setup, with the dispatcher released before and
     * after it.
     */
    private Activity startMain() {
        StartApp.prepareHost();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ApplicationConfigPreferences.getAppPreferences(app).edit()
                .putString(app.getString(R.string.autocommit_delay_key), "1").commit();
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Released again after setup, which clears what the activity's start put into the
        // dispatcher.
        DialogDispatcher.getInstance().release();
        StartApp.takeStartChecks();
        return main;
    }

    /**
     * Finds the timer's dialog by its fragment tag; findFragmentByTag gives null while none is
     * added.
     */
    private static DialogFragment exitDialog(Activity activity) {
        return (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(InactivityTimer.ConfirmExitDialogFragment.fragmentTag);
    }

    @Test
    public void inactiveScreenAutoClosesIntoExitActivity() throws Exception {
        Activity main = startMain();
        // Idling the paused main looper by exactly the UI timeout runs the timer's delayed post,
        // so the dialog exists right afterwards.
        ShadowLooper.idleMainLooper(ApplicationConfigPreferences.getUiTimeout(), TimeUnit.MILLISECONDS);
        assertNotNull(exitDialog(main));

        // the dialog clicks OK by itself once its countdown has run out
        Intent exit = null;
        // Polls up to 200 rounds of 100 ms, about 20 seconds. The sleep lets real time pass for
        // the dialog's countdown, idling runs what it posted back, and the loop ends at the first
        // started activity.
        for (int i = 0; i < 200 && exit == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            exit = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(exit);
        assertEquals(InactivityTimer.ExitActivity.class.getName(), exit.getComponent().getClassName());
        // Exactly these two flags, so the exit screen opens in a new task that replaces the app's
        // old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        assertTrue(exit.getBooleanExtra(AUTOCLOSE, false));
        assertTrue(main.isFinishing());
        // Built with that intent, the exit activity finishes itself already in onCreate.
        assertTrue(Robolectric.buildActivity(InactivityTimer.ExitActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void userActivityAndCancelRestartTheDelay() {
        Activity main = startMain();
        // Worked case with timeout T: idle T/2, interaction, then T−1000 ms more. That is past the
        // first deadline when T exceeds 2000, yet no dialog shows. One more second reaches exactly
        // T after the interaction, and the dialog appears.
        long timeout = ApplicationConfigPreferences.getUiTimeout();
        ShadowLooper.idleMainLooper(timeout / 2, TimeUnit.MILLISECONDS);
        main.onUserInteraction();
        ShadowLooper.idleMainLooper(timeout - 1000, TimeUnit.MILLISECONDS);
        assertNull(exitDialog(main));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        ((AlertDialog) exitDialog(main).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the cancel click posted before anything is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A full timeout after cancelling brings the dialog back, so cancel armed the timer again.
        ShadowLooper.idleMainLooper(timeout, TimeUnit.MILLISECONDS);
        assertNotNull(exitDialog(main));

        // started without the auto close extra, the exit screen stays
        assertFalse(Robolectric.buildActivity(InactivityTimer.ExitActivity.class).create().get().isFinishing());
    }
}

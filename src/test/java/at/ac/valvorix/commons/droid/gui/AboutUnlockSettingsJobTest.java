/*
 * Opens the about dialog from the main screen's menu and taps its views in order. Three taps on
 * the project link, then one on the institute link, then a long press on the version start the
 * settings activity. There the password gate refuses a wrong code with a toast and closes the
 * settings. Tapping the institute link after only two project taps leaves the settings locked,
 * even when the taps are repeated after it.
 */
package at.ac.valvorix.commons.droid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The about dialog of the main menu unlocks the settings (three taps on the project link, one
 * on the institute link, long press on the version); the settings' password gate refuses a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUnlockSettingsJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
    }

    /**
     * The menu click posts the fragment transaction, so the looper is idled before the dialog is
     * looked up by its class-name tag.
     */
    private static GuiUtil.AboutDlg openAbout(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_about);
        ShadowLooper.idleMainLooper();
        return (GuiUtil.AboutDlg) main.getFragmentManager().findFragmentByTag(GuiUtil.AboutDlg.class.getName());
    }

    @Test
    public void unlockedAboutOpensSettingsWhoseGateRefusesAWrongCode() {
        StartApp.prepareHost();
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.takeStartChecks();
        GuiUtil.AboutDlg about = openAbout(main);
        for (int i = 0; i < 3; i++) {
            about.getView().findViewById(R.id.about_project).performClick();
        }
        about.getView().findViewById(R.id.about_ait).performClick();
        // The long press completes the sequence, and only then is the settings activity started.
        about.getView().findViewById(R.id.about_version).performLongClick();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationConfigPreferences.class.getName(), settings.getComponent().getClassName());

        // Building the settings from the recorded intent brings up the password gate dialog first.
        Activity prefs = Robolectric.buildActivity(ApplicationConfigPreferences.class, settings).setup().get();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.protection_pw)).setText("1234567");
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A refused code gives the auth-failed toast and closes the settings.
        assertEquals(prefs.getString(R.string.protection_auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void instituteTapBeforeThreeProjectTapsKeepsSettingsLocked() {
        StartApp.prepareHost();
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.takeStartChecks();
        GuiUtil.AboutDlg about = openAbout(main);
        about.getView().findViewById(R.id.about_project).performClick();
        about.getView().findViewById(R.id.about_project).performClick();
        // The institute tap comes after only two project taps. The project and institute taps that
        // follow do not complete the sequence either.
        about.getView().findViewById(R.id.about_ait).performClick();
        about.getView().findViewById(R.id.about_project).performClick();
        about.getView().findViewById(R.id.about_ait).performClick();
        about.getView().findViewById(R.id.about_version).performLongClick();

        // Null means the long press started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

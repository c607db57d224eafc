/*
 * Drives the main screen and the login screen under Robolectric and checks which account dialog
 * each one shows and what its buttons do. The cases are the create-account offer and its
 * five-minute snooze, the permanent opt-out, the pending-activation and unauthorized dialogs, and
 * the warning before switching to another service. startMain resets the host, the dialog queue and
 * recorded service starts before building MainActivity, so each call sees a fresh start. dialog
 * looks a DialogFragment up by tag, and click presses a button and then drains the main looper.
 * The after-hook puts the shared dialog queue and hint flag back.
 */
package at.ac.valvorix.commons.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import at.ac.valvorix.commons.bradatec.deviceconfig.gui.ServiceSelectorActivity;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.authenticator.BradatecAuthenticatorService;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The account dialogs of the main screen and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        // False is the state the offer tests start from, so a test that sets the flag cannot hide
        // the offer from a later one.
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity startMain() {
        StartApp.prepareHost();
        // Releases the shared dialog queue left by an earlier screen before building a new one, as
        // the after-hook does.
        DialogDispatcher.getInstance().release();
        // leave out what the app's start itself started (the one-time account wipe)
        shadowOf(app).clearStartedServices();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dialogs are shown through posted work, so the looper is drained before any lookup by
        // tag.
        ShadowLooper.idleMainLooper();
        StartApp.takeStartChecks();
        return main;
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, which lets a test assert that a dialog is
        // absent.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Draining the looper lets the click's follow-up work, such as fragment changes and
        // started activities, finish before the assertions run.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Adds an account of the app's type with a local backend URI. A non-null pending token makes
     * it a pending activation; no token together with an RAI gives the unauthorized state the
     * tests expect.
     */
    private Account account(String pendingToken, String rai) {
        Account account = new Account("device-7", AccountUtils.getAccountType(app));
        AccountManager manager = AccountManager.get(app);
        manager.addAccountExplicitly(account, "secret", null);
        manager.setUserData(account, "account_backend_uri", "http://127.0.0.1:8080/");
        manager.setUserData(account, "account_pending_token", pendingToken);
        manager.setUserData(account, "hmac_rai", rai);
        return account;
    }

    @Test
    public void withoutAccountMainOffersToCreateOneNotNowHidesItForFiveMinutesOkOpensLogin() {
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
        Activity main = startMain();
        AlertDialog create = dialog(main, "CREATE_ACCOUNT_DLG");
        assertEquals(app.getString(R.string.create_account_dlg_title), shadowOf(create).getTitle().toString());

        // "Not now" sets the hint flag and schedules an alarm to clear it. The window of more than
        // 4 and at most 5 minutes allows for time that passes between scheduling and reading, e.g.
        // an alarm at now plus 300000 ms read 2 ms later gives 299998.
        click(create, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ApplicationConfigPreferences.isMissingAccountNoHint());
        ShadowAlarmManager.ScheduledAlarm clear =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long in = clear.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 4 * 60 * 1000 && in <= 5 * 60 * 1000);
        // The alarm's saved intent is delivered to the authenticator service by hand, as the alarm
        // would, and the flag is cleared again.
        Intent clearIntent = shadowOf(clear.operation).getSavedIntent();
        Robolectric.buildService(BradatecAuthenticatorService.class, clearIntent).create().startCommand(0, 1);
        assertFalse(ApplicationConfigPreferences.isMissingAccountNoHint());

        main = startMain();
        // With the flag cleared a fresh start shows the offer again; OK opens the login screen and
        // finishes the main screen.
        click(dialog(main, "CREATE_ACCOUNT_DLG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BradatecAuthenticatorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void neverConfirmedKeepsTheOfferAway() {
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
        Activity main = startMain();
        // Neutral opens a confirmation and does not set the flag yet; only confirming it does,
        // after which a new start shows no offer.
        click(dialog(main, "CREATE_ACCOUNT_DLG"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(ApplicationConfigPreferences.isMissingAccountNoHint());
        click(dialog(main, GenericBradatecAccount.ConfirmNoCreateUserAccountWarningDlg.TAG), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ApplicationConfigPreferences.isMissingAccountNoHint());
        assertNull(dialog(startMain(), "CREATE_ACCOUNT_DLG"));
    }

    @Test
    public void pendingActivationWaitsForCredentialsAndUnauthorizedOffersReactivation() {
        // activated without app protection
        ApplicationConfigPreferences.setCheckIdOnStartup(false);
        Account account = account("pending", null);
        Activity main = startMain();
        // A pending activation both shows its dialog and starts the remote authenticator service
        // to fetch the credentials.
        assertNotNull(dialog(main, "PENDING_ACCOUNT_ACTIVATION_DLG"));
        Intent credentials = shadowOf(app).getNextStartedService();
        assertEquals(BradatecRemoteAuthenticatorService.class.getName(), credentials.getComponent().getClassName());
        assertEquals("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.GET_CREDENTIALS",
                credentials.getAction());

        // Clearing the pending token and storing an RAI turns the same account into one the main
        // screen treats as unauthorized.
        AccountManager.get(app).setUserData(account, "account_pending_token", null);
        AccountManager.get(app).setUserData(account, "hmac_rai", "rai");
        main = startMain();
        click(dialog(main, "UNAUTHORIZED_ACCOUNT_DLG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BradatecAuthenticatorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void serviceTagOfAnotherServiceWarnsBeforeSwitching() {
        // A selected, active service named careA; the login screen below is opened with a URI
        // naming careB instead.
        ContentValues selected = new ContentValues();
        selected.put("uid", "1");
        selected.put("name", "careA");
        selected.put("name_verbose", "Care A");
        selected.put("description", "first service");
        selected.put("language", "en");
        selected.put("uri", "http://127.0.0.1:8080/");
        selected.put("active", true);
        selected.put("selected", true);
        app.getContentResolver().insert(DeviceConfigContract.ServiceSelectionTable.SERVICE_URI, selected);
        DialogDispatcher.getInstance().release();
        Uri otherService = DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath("careB").build();
        Activity login = Robolectric.buildActivity(BradatecAuthenticatorActivity.class,
                new Intent(app, BradatecAuthenticatorActivity.class).setData(otherService)).setup().get();
        ShadowLooper.idleMainLooper();

        click(dialog(login, GenericBradatecAccount.SwitchServiceWarningDialogFragment.TAG), DialogInterface.BUTTON_POSITIVE);
        Intent selector = shadowOf(login).getNextStartedActivity();
        assertEquals(ServiceSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The default passed is true, so reading false proves the extra was set to false rather
        // than left out.
        assertFalse(selector.getBooleanExtra(ServiceSelectorActivity.EXTRA_SERVICE_PRESELECT, true));
        assertEquals(otherService, selector.getData());
    }
}

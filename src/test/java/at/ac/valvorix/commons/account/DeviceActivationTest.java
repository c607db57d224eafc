/*
 * Runs device activation end to end against a backend that StartApp starts for each test. The
 * login screen hands device id and PIN to the remote authenticator service, the restarted main
 * screen asks that service for the credentials, and confirming the done dialog triggers the signed
 * follow-up requests. nextAuthenticatorIntent skips recorded service starts until it reaches the
 * authenticator service, and runService executes that intent, after which StartApp.await polls the
 * account status. The after-hook stops the backend.
 */
package at.ac.valvorix.commons.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.crypto.SecretCipher;
import app.device.profile.BradatecService;
import at.ac.valvorix.commons.push.fcm.KmcFcmListenerService;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;
import standin.backend.Backend;

/** Activate the device on the login screen, then get its credentials from the pending-activation dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {

    /**
     * Kept in a field so the after-hook can stop the backend each test started.
     */
    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void activatesAndGetsCredentials() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        // The backend knows this device id and PIN; selecting the service named "standin" points
        // the login at this backend.
        Backend.Patient patient = backend.addPatient("4711", "1234");
        StartApp.selectService("standin");
        Application app = RuntimeEnvironment.getApplication();
        // FCM hands the app its token before there is an account to register it with
        Robolectric.buildService(KmcFcmListenerService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1")).create().startCommand(0, 1);

        BradatecAuthenticatorActivity login = Robolectric.setupActivity(BradatecAuthenticatorActivity.class);
        ((EditText) login.findViewById(R.id.authenticator_device_id)).setText("4711");
        ((EditText) login.findViewById(R.id.authenticator_pin)).setText("1234");
        // OK only records a service start; the service runs when runService executes it. The first
        // step ends at ACTIVATION_PENDING, not ACTIVATED.
        login.findViewById(R.id.authenticator_bt_ok).performClick();
        runService(nextAuthenticatorIntent(app));
        StartApp.await(() -> AccountUtils.getAccountStatus(app) == AccountUtils.AccountStatus.ACTIVATION_PENDING);

        // the app restarts; its main screen asks for the credentials of the pending activation
        StartApp.prepareHost();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent credentials = nextAuthenticatorIntent(app);
        assertTrue(credentials.getAction().endsWith("GET_CREDENTIALS"));
        runService(credentials);
        StartApp.await(() -> AccountUtils.getAccountStatus(app) == AccountUtils.AccountStatus.ACTIVATED);
        // The RAI is stored encrypted in the account's user data, so it is decrypted before
        // comparing it with the backend's value.
        assertEquals(patient.rai, SecretCipher.getInstance(app).decryptText(
                AccountManager.get(app).getUserData(AccountUtils.getAccount(app), "hmac_rai")));

        // the user confirms the done dialog: post-activation, HMAC-signed requests for the public key, the FCM settings and the status
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each await waits for one follow-up of confirming the done dialog: the public key of the
        // selected service, the status request logged with 200, and the settings carrying the
        // token.
        StartApp.await(() -> BradatecService.loadSelected().getPubKey() != null);
        assertTrue(BradatecService.loadSelected().getPubKey().startsWith("-----BEGIN PUBLIC KEY-----"));
        StartApp.await(() -> backend.log().contains("GET /api/v1/status/user/ -> 200"));
        StartApp.await(() -> patient.settings != null);
        assertEquals("fcm-token-1", patient.settings.getString("fcm"));
        // The main screen is taken through its shutdown so its work ends with the test.
        main.pause().stop().destroy();
    }

    @Test
    public void aRefusedActivationIsOfferedAgainAndTheRightPinActivates() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        backend.addPatient("4711", "1234");
        StartApp.selectService("standin");
        Application app = RuntimeEnvironment.getApplication();
        BradatecAuthenticatorActivity login = Robolectric.setupActivity(BradatecAuthenticatorActivity.class);
        ((EditText) login.findViewById(R.id.authenticator_device_id)).setText("4711");
        ((EditText) login.findViewById(R.id.authenticator_pin)).setText("9999");
        login.findViewById(R.id.authenticator_bt_ok).performClick();
        runService(nextAuthenticatorIntent(app));
        StartApp.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pending_activation_fail_text, 403), shadowOf(failed).getMessage().toString());
        assertEquals(AccountUtils.AccountStatus.SERVICE_KNOWN, AccountUtils.getAccountStatus(app));

        // The main screen asks to activate this device again and opens the login screen
        DialogDispatcher.getInstance().release();
        shadowOf(app).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The dialog reuses the CREATE_ACCOUNT_DLG tag but shows the reuse title, because a known
        // service is already there.
        AlertDialog again = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("CREATE_ACCOUNT_DLG")).getDialog();
        assertEquals(app.getString(R.string.reuse_account_dlg_title), shadowOf(again).getTitle().toString());
        StartApp.takeStartChecks();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BradatecAuthenticatorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the right PIN on the same login screen activates the device
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) login.findViewById(R.id.authenticator_pin)).setText("1234");
        login.findViewById(R.id.authenticator_bt_ok).performClick();
        runService(nextAuthenticatorIntent(app));
        StartApp.await(() -> AccountUtils.getAccountStatus(app) == AccountUtils.AccountStatus.ACTIVATION_PENDING);
        DialogDispatcher.getInstance().release();
    }

    /**
     * Other services started by the app are skipped. assertNotNull fails the test if the recorded
     * starts run out before an authenticator intent is found.
     */
    private static Intent nextAuthenticatorIntent(Application app) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!BradatecRemoteAuthenticatorService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The host's part: an intent service handles its intent on its own worker thread, not the main one. */
    private static void runService(Intent intent) throws InterruptedException {
        // onHandleIntent is called by reflection because the test cannot call it directly, and
        // await returns once the worker thread has finished.
        BradatecRemoteAuthenticatorService service =
                Robolectric.buildIntentService(BradatecRemoteAuthenticatorService.class, intent).create().get();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        worker.start();
        StartApp.await(() -> !worker.isAlive());
    }
}

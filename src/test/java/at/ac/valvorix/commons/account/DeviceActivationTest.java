package at.ac.valvorix.commons.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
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

import app.crypto.SecretCipher;
import app.device.profile.BradatecService;
import at.ac.valvorix.commons.push.fcm.KmcFcmListenerService;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;
import standin.backend.Backend;

/** D2: activate the device on the login screen, then get its credentials from the pending-activation dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void activatesAndGetsCredentials() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        Backend.Patient patient = backend.addPatient("4711", "1234");
        StartApp.selectService("standin");
        Application app = RuntimeEnvironment.getApplication();
        // FCM hands the app its token before there is an account to register it with
        Robolectric.buildService(KmcFcmListenerService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1")).create().startCommand(0, 1);

        BradatecAuthenticatorActivity login = Robolectric.setupActivity(BradatecAuthenticatorActivity.class);
        ((EditText) login.findViewById(R.id.authenticator_device_id)).setText("4711");
        ((EditText) login.findViewById(R.id.authenticator_pin)).setText("1234");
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
        assertEquals(patient.rai, SecretCipher.getInstance(app).decryptText(
                AccountManager.get(app).getUserData(AccountUtils.getAccount(app), "hmac_rai")));

        // the user confirms the done dialog: post-activation, HMAC-signed requests for the public key, the FCM settings and the status
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> BradatecService.loadSelected().getPubKey() != null);
        assertTrue(BradatecService.loadSelected().getPubKey().startsWith("-----BEGIN PUBLIC KEY-----"));
        StartApp.await(() -> backend.log().contains("GET /api/v1/status/user/ -> 200"));
        StartApp.await(() -> patient.settings != null);
        assertEquals("fcm-token-1", patient.settings.getString("fcm"));
        main.pause().stop().destroy();
    }

    private static Intent nextAuthenticatorIntent(Application app) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!BradatecRemoteAuthenticatorService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void runService(Intent intent) {
        Robolectric.buildIntentService(BradatecRemoteAuthenticatorService.class, intent).create().startCommand(0, 1);
    }
}

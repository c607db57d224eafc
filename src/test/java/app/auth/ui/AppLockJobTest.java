/*
 * Drives the PIN and NFC app lock that MainActivity shows under Robolectric. Before each test an
 * account is added and the startup ID check is switched on; the @After method switches it off
 * again. The helpers release the dialog dispatcher before an activity is built, find a showing
 * dialog by its fragment tag, type into a field and press OK. Each of these steps idles the main
 * looper so that posted dialog work runs before any assertion. The tests cover setting a PIN and
 * unlocking with it, the block after five wrong PINs, and an NFC tag that is captured and then
 * asked for at the next start.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.security.authentication.userpin.UserPin;
import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.PinProtectionDialog;
import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.herzmobil2.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app lock of an activated account: set a PIN, unlock with it, wrong PINs counted and blocked, NFC tag lock. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        // Switched on in the @Before method; switching it off keeps later tests from starting with
        // the check active.
        ApplicationConfigPreferences.setCheckIdOnStartup(false);
    }

    /**
     * JUnit makes a new instance for each test, so this is the application of the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Account account;

    @Before
    public void activatedAccountWithAppProtection() {
        StartApp.prepareHost();
        // The account type is the one AccountUtils gives for this app, so the app's lookups find
        // this account.
        account = new Account("device-7", AccountUtils.getAccountType(app));
        AccountManager manager = AccountManager.get(app);
        manager.addAccountExplicitly(account, "secret", null);
        manager.setUserData(account, "account_backend_uri", "http://127.0.0.1:8080/");
        manager.setUserData(account, "hmac_rai", "rai");
        manager.setAuthToken(account, account.type, "secret");
        // With this on, starting MainActivity brings up the lock dialogs that the tests look for.
        ApplicationConfigPreferences.setCheckIdOnStartup(true);
    }

    /**
     * Releases the dispatcher first so that a dialog queued by an earlier screen doesn't hold up
     * this one. It idles after setup so that dialogs posted during resume are showing when it
     * returns.
     */
    private Activity start(Intent intent) {
        DialogDispatcher.getInstance().release();
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns null unless the fragment exists and its dialog exists and is showing, so a dismissed
     * dialog counts as absent.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    private static void enter(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /**
     * Idling after the click lets the dialog's handling of the entry finish before the test
     * asserts anything.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pinIsSetOnFirstStartAndUnlocksTheNextOneWithCredentialsCarriedOn() {
        AlertDialog set = dialog(start(new Intent(app, MainActivity.class)), "SetPinDialog");
        // too short, then not repeated: nothing is stored
        enter(set, R.id.pin, "12");
        enter(set, R.id.pin_repeat, "12");
        ok(set);
        enter(set, R.id.pin, "1234");
        enter(set, R.id.pin_repeat, "1243");
        ok(set);
        // Neither rejected try stores a PIN. The dialog stays open with its fields, so only the
        // repeat field needs to change next.
        assertFalse(UserPin.isSet(app, account));
        enter(set, R.id.pin_repeat, "1234");
        ok(set);
        // Two matching four-digit entries close the dialog and store the PIN for this account.
        assertFalse(set.isShowing());
        assertTrue(UserPin.isSet(app, account));

        // A second MainActivity stands for the next start of the app, with the PIN already stored.
        DialogDispatcher.getInstance().release();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // the screen resumes with a card while the PIN is asked: no second PIN dialog
        controller.pause();
        // Builds a Tag through its hidden static factory, called by reflection. It gets the id
        // bytes 1, 2, 3, 4, one technology entry with empty extras, and a handle.
        Tag card = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}), ClassParameter.from(int[].class, new int[] {1}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}), ClassParameter.from(long.class, 1L));
        // The tech-discovered intent arrives while the activity is paused, and the resume follows.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2, 3, 4}));
        controller.resume();
        ShadowLooper.idleMainLooper();
        Activity main = controller.get();
        AlertDialog pin = dialog(main, PinProtectionDialog.tag);
        enter(pin, R.id.pin, "1234");
        ok(pin);
        // Checks every shown dialog: none that has a PIN field may still be showing, so the card
        // intent didn't open a second PIN dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && shown.findViewById(R.id.pin) != null);
        }
        // The correct PIN leaves the screen running.
        assertFalse(main.isFinishing());

        // The unlock has to carry over: the weight screen, started from the main screen, must not
        // ask for the PIN again.
        main.findViewById(R.id.main_weight).performClick();
        Intent weight = shadowOf(main).getNextStartedActivity();
        assertEquals(WeightActivity.class.getName(), weight.getComponent().getClassName());
        DialogDispatcher.getInstance().release();
        Activity next = Robolectric.buildActivity(WeightActivity.class, weight).setup().get();
        ShadowLooper.idleMainLooper();
        // Null means no PIN dialog is showing on the weight screen.
        assertNull(dialog(next, PinProtectionDialog.tag));
    }

    @Test
    public void everyFifthWrongPinBlocksOkForThirtySecondsAndCancelClosesTheScreen() {
        // Storing the hashed PIN directly makes the start show the unlock dialog instead of the
        // set-PIN dialog.
        new UserPin(UserPin.hash("1234")).persist(app, account);
        Activity main = start(new Intent(app, MainActivity.class));
        AlertDialog pin = dialog(main, PinProtectionDialog.tag);
        Button okButton = pin.getButton(DialogInterface.BUTTON_POSITIVE);
        // Four wrong entries, "9991" to "9994", leave OK enabled.
        for (int i = 1; i <= 4; i++) {
            enter(pin, R.id.pin, "999" + i);
            ok(pin);
        }
        assertTrue(okButton.isEnabled());
        enter(pin, R.id.pin, "9995");
        ok(pin);
        assertTrue(pin.isShowing());
        // The fifth wrong entry keeps the dialog open but disables OK.
        assertFalse(okButton.isEnabled());
        // The count of wrong tries is kept under "init_log" in the default shared preferences.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("init_log", 0));
        // Moving the looper clock 31 seconds ahead passes the 30-second block, so OK is enabled
        // again.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(okButton.isEnabled());

        // Cancel doesn't just close the dialog; it finishes the main screen.
        pin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void nfcTagCapturedAsLockIsDemandedAtTheNextStart() {
        // The capture screen takes the tag id from the EXTRA_ID of an ACTION_TAG_DISCOVERED
        // intent.
        ActivityController<RequestNfcTagIdActivity> request = Robolectric.buildActivity(RequestNfcTagIdActivity.class).setup();
        request.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, 19, 55, 120, 7, 1, 2}));
        assertEquals(10, shadowOf(request.get()).getResultCode());
        // The captured tag comes back in the result intent under an extra key named after the
        // activity's class.
        assertNotNull(shadowOf(request.get()).getResultIntent().getParcelableExtra(
                "at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity.EXTRA_NFC_TAG"));
        assertTrue(request.get().isFinishing());
        // The tag is stored for the account as well as returned.
        assertTrue(NfcTag.isSet(app, account));

        DialogDispatcher.getInstance().release();
        // At the next start, with the tag set, the latest dialog must be the NFC validation
        // dialog.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog nfc = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_validate_nfc_id_title), shadowOf(nfc).getTitle().toString());
        // Refusing the NFC check finishes the main screen.
        nfc.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }
}

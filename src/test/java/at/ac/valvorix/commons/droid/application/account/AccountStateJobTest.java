/*
 * Checks how AccountUtils derives the account status from the user data and auth token of this
 * app's account type. It then checks that the main screen, on finding an account in the INVALID
 * state, starts AccountIntentService, which removes the account when its intent is handled. The
 * @After step puts back the shared dialog queue and the hint flag that the main-screen test
 * changes.
 */
package at.ac.valvorix.commons.droid.application.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import at.ac.valvorix.commons.droid.application.account.AccountUtils.AccountStatus;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The account state read from the account's user data, and the wipe of an invalid account. */
@RunWith(RobolectricTestRunner.class)
public class AccountStateJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager manager = AccountManager.get(app);

    @Test
    public void stateFollowsTheAccountsUserData() {
        // The steps trace the status one by one: no account gives NO_ACCOUNT, and a bare account
        // gives INVALID. A backend URI gives SERVICE_KNOWN, and a pending token plus hmac_rai
        // gives ACTIVATION_PENDING. Clearing the pending token gives UNAUTHORIZED, and an auth
        // token of the account's type gives ACTIVATED.
        assertEquals(AccountStatus.NO_ACCOUNT, AccountUtils.getAccountStatus(app));
        Account account = new Account("device-7", AccountUtils.getAccountType(app));
        manager.addAccountExplicitly(account, "secret", null);
        assertEquals(AccountStatus.INVALID, AccountUtils.getAccountStatus(app));
        manager.setUserData(account, "account_backend_uri", "http://127.0.0.1:8080/");
        assertEquals(AccountStatus.SERVICE_KNOWN, AccountUtils.getAccountStatus(app));
        manager.setUserData(account, "account_pending_token", "pending");
        manager.setUserData(account, "hmac_rai", "rai");
        assertEquals(AccountStatus.ACTIVATION_PENDING, AccountUtils.getAccountStatus(app));
        manager.setUserData(account, "account_pending_token", null);
        assertEquals(AccountStatus.UNAUTHORIZED, AccountUtils.getAccountStatus(app));
        manager.setAuthToken(account, account.type, "secret");
        assertEquals(AccountStatus.ACTIVATED, AccountUtils.getAccountStatus(app));
        // accounts of another app's type are not ours
        manager.removeAccountExplicitly(account);
        // Only accounts of this app's own type count toward the status.
        manager.addAccountExplicitly(new Account("other", "com.example.bradatec"), "x", null);
        assertEquals(AccountStatus.NO_ACCOUNT, AccountUtils.getAccountStatus(app));
    }

    @Test
    public void mainScreenWipesAnInvalidAccount() {
        StartApp.prepareHost();
        // The hint flag and a fresh dialog queue are set before the main screen is built, so no
        // queued dialog from an earlier run carries over.
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        // A bare account with no user data, which reads as INVALID.
        manager.addAccountExplicitly(new Account("device-7", AccountUtils.getAccountType(app)), "secret", null);
        // leave out the one-time wipe of the app's first start
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.takeStartChecks();

        // The next started service must be the wipe, and handleIntent runs it synchronously on the
        // test thread.
        Intent wipe = shadowOf(app).getNextStartedService();
        assertEquals(AccountIntentService.class.getName(), wipe.getComponent().getClassName());
        Robolectric.buildIntentService(AccountIntentService.class, wipe).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // After the wipe, no account of this app's type is left.
        assertEquals(0, AccountUtils.listAccounts(app).length);
        assertEquals(AccountStatus.NO_ACCOUNT, AccountUtils.getAccountStatus(app));
    }
}

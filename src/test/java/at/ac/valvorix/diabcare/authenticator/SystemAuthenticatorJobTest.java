/*
 * Binds the authenticator service the way the system does and drives it through its binder
 * interface with three requests in a row: addAccount, then getAuthToken with a stored password,
 * then getAuthToken after that password is cleared. Each request gets its own Response, so one
 * step's answer is never read as another's. The last two steps share the one account added below,
 * so their order matters: the token check needs the password set, and the relogin check needs it
 * cleared.
 */
package at.ac.valvorix.diabcare.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import at.ac.valvorix.commons.account.BradatecAuthenticatorActivity;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account authenticator the system binds (manifest action android.accounts.AccountAuthenticator):
 * adding an account opens the login screen, an auth token is the stored password, a missing one
 * sends the user to the login screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemAuthenticatorJobTest {

    /** Keeps the bundle the authenticator answers with, as the account manager service does. */
    static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Null until the authenticator answers; onError also leaves it null, so a failed call
         * shows up as a NullPointerException at the assertion that reads it.
         */
        Bundle result;

        @Override public void onResult(Bundle value) { result = value; }
        @Override public void onRequestContinued() { }
        @Override public void onError(int errorCode, String errorMessage) { result = null; }
    }

    @Test
    public void boundAuthenticatorAddsAccountsAndHandsOutTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system's account manager service holds this permission when it calls in
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        String type = AccountUtils.getAccountType(app);
        // The binder that onBind returns for the authenticator intent action, wrapped so the test
        // calls into it as the account manager service would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(BradatecAuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        Response added = new Response();
        authenticator.addAccount(added, type, type, null, new Bundle());
        // No account exists yet, so the answer carries an intent for the login screen rather than
        // a token; the account type is passed both as account type and as token type.
        Intent login = added.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(BradatecAuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(type, login.getStringExtra("authtokenType"));

        Account account = new Account("device-7", type);
        // The password stored here is what getAuthToken is expected to hand back unchanged as the
        // auth token.
        AccountManager.get(app).addAccountExplicitly(account, "hmac-secret", null);
        Response token = new Response();
        authenticator.getAuthToken(token, account, type, new Bundle());
        assertEquals("hmac-secret", token.result.getString(AccountManager.KEY_AUTHTOKEN));

        // With the password cleared there is no token to return, so the answer is an intent again,
        // prefilled with the account name and carrying the response for the login screen to report
        // back through.
        AccountManager.get(app).clearPassword(account);
        Response relogin = new Response();
        authenticator.getAuthToken(relogin, account, type, new Bundle());
        Intent again = relogin.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(BradatecAuthenticatorActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("device-7", again.getStringExtra("username"));
        assertTrue(again.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }
}

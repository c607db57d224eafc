/*
 * Checks that a PIN hash persisted into an account comes back equal to the same hash and unequal
 * to another, while the raw string stored in the account's user data differs from the hash and
 * uses only letters, digits, underscore and hyphen.
 */
package at.ac.valvorix.commons.droid.security.authentication.userpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app PIN is kept hashed and encrypted in the account, and only the right PIN matches it. */
@RunWith(RobolectricTestRunner.class)
public class UserPinTest {

    @Test
    public void pinIsStoredEncryptedAndOnlyTheRightPinMatches() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("patient", app.getPackageName());
        AccountManager accounts = AccountManager.get(app);
        // Registers the account with the simulated account manager, through whose user data
        // persist, isSet and get work.
        shadowOf(accounts).addAccount(account);

        // as SetPinDialog stores it, and PinProtectionDialog checks it
        new UserPin(UserPin.hash("4711")).persist(app, account);

        String stored = accounts.getUserData(account, UserPin.USER_DATA_PIN);
        assertTrue(UserPin.isSet(app, account));
        // The stored value is not the plain hash, so get has to turn it back before comparing.
        assertNotEquals(UserPin.hash("4711"), stored);
        // The stored string is also the assertion message, so a failure shows it.
        assertTrue(stored, stored.matches("[A-Za-z0-9_-]+"));
        assertEquals(new UserPin(UserPin.hash("4711")), UserPin.get(app, account));
        // A neighbouring PIN gives a different hash, so UserPin equality follows the hash value.
        assertNotEquals(new UserPin(UserPin.hash("4712")), UserPin.get(app, account));
    }
}

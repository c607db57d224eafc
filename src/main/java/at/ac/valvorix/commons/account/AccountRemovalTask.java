/*
 * Runs on its own thread and asks the account manager to remove each given account, handing each
 * request a callback that counts down the shared latch.
 */
package at.ac.valvorix.commons.account;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.concurrent.CountDownLatch;

final class AccountRemovalTask implements Runnable {

    final Account[] accounts;
    final AccountManager manager;
    final CountDownLatch latch;

    AccountRemovalTask(Account[] accounts, AccountManager manager, CountDownLatch latch) {
        this.accounts = accounts;
        this.manager = manager;
        this.latch = latch;
    }

    @Override
    public void run() {
        for (Account a : this.accounts) {
            BradatecRemoteAuthenticatorService.log.debug("Removing account: " + a.name);
            // No handler is passed, so the account manager delivers the callback on the main
            // thread rather than on this one.
            manager.removeAccount(a, new RemoveAccountCallback(this), null);
        }
    }
}

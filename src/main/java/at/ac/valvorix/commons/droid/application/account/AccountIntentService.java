/*
 * Removes each account of the app's account type on the IntentService worker thread and reports
 * the outcome through a ResultReceiver passed in the intent. onCreate fetches the AccountManager
 * before any intent is handled, because listAccounts and the removals depend on it. onHandleIntent
 * accepts only ACTION_WIPE: it stores the EXTRA_RESULT receiver in a field and calls
 * doWipeAccounts, which removes the listed accounts one by one. The receiver gets -1 when a
 * removal on older releases fails and 1 once the loop ends.
 */
package at.ac.valvorix.commons.droid.application.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.bradatec.config.AppContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountIntentService extends IntentService {

    private static final Logger log = LoggerFactory.getLogger(AccountIntentService.class);

    private AccountManager accountManager;
    /**
     * Replaced by each ACTION_WIPE intent and possibly null, so every send is guarded.
     */
    private ResultReceiver resultReceiver;


    public AccountIntentService() {
        super(AccountIntentService.class.getSimpleName());
    }

    private void doWipeAccounts() {

        for (Account account : listAccounts(this, AccountUtils.getAccountType(AppContext.getContext()))) {

            // From API 22, removeAccountExplicitly returns its result directly. Older releases use
            // removeAccount and block on its future, which the service's worker thread allows.
            if (Build.VERSION.SDK_INT >= 22) {
                log.debug("doWipeAccount: Removing account explicitly: " + account.name);
                boolean isRemoved = accountManager.removeAccountExplicitly(account);
                log.debug("doWipeAccount: isRemoved: " + isRemoved);
            } else {
                log.debug("Removing account: " + account.name);
                AccountManagerFuture<Boolean> future = accountManager.removeAccount(account, null, new Handler());

                try {
                    // Waits at most five seconds. A false result sends -1 and stops the loop,
                    // leaving later accounts in place. A timeout or other exception sends -1 but
                    // goes on with the next account.
                    if (!future.getResult(5, TimeUnit.SECONDS)) {
                        if(this.resultReceiver != null) {
                            this.resultReceiver.send(-1, Bundle.EMPTY);
                        }

                        log.error("Account couldn't be removed in time: " + future);
                        break;
                    } else {
                        log.debug("doWipeAccount: isRemoved " + future);
                    }
                } catch (Exception e) {
                    if (this.resultReceiver != null) {
                        log.error("Exception while removing account: " + e);
                        this.resultReceiver.send(-1, Bundle.EMPTY);
                    }
                }
            }


        }

        log.debug("doWipeAccount: Count of available accounts: " + listAccounts(this, AccountUtils.getAccountType(AppContext.getContext())).length);

        // Sent after the loop in every case, so a receiver may get -1 followed by 1.
        if(resultReceiver != null) {
            resultReceiver.send(1, Bundle.EMPTY);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("onCreate: AccountIntentService");
        accountManager = AccountManager.get(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("onHandleIntent: " + intent);
        if ("ACTION_WIPE".equals(intent.getAction())) {
            log.debug("onHandleIntent: doWipe");
            resultReceiver = intent.getParcelableExtra("EXTRA_RESULT");
            doWipeAccounts();
        } else {
            log.warn("Ignoring unknown action in account intent service: " + intent.getAction());
        }
    }

    private Account[] listAccounts(Context context, String accountType) {
        log.debug("Listing accounts for " + context + " type: " + accountType);
        Account[] accounts = new Account[0];

        // Returns an empty array rather than null when the context or type is missing, so the wipe
        // loop runs zero times.
        if (context != null && accountType != null) {
            accounts = accountManager.getAccountsByType(accountType);
        } else {
            log.warn("Couldn't list accounts - context " + context + " type: " + accountType);
        }
        return accounts;
    }
}

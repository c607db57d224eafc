/*
 * Static helpers for the app's own AccountManager accounts. They look up the first account of the
 * package-derived type, derive an AccountStatus from its stored user data, and remove accounts.
 * Removal is asynchronous: wipeAccounts starts AccountIntentService with ACTION_WIPE and a
 * WipeResultReceiver. disableAccounts first clears the stored keys and then calls wipeAccounts.
 */
package at.ac.valvorix.commons.droid.application.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountUtils {

    /**
     * resolveStatus returns SERVICE_KNOWN when a backend URI is stored but neither a pending token
     * nor hmac_rai is.
     */
    public enum AccountStatus {
        NO_ACCOUNT,
        INVALID,
        SERVICE_KNOWN,
        ACTIVATION_PENDING,
        UNAUTHORIZED,
        ACTIVATED
    }

    static final Logger log = LoggerFactory.getLogger(AccountUtils.class);


    /**
     * The package name plus ".bradatec", e.g. "com.example.app.bradatec"; only accounts of exactly this
     * type are listed or wiped.
     */
    public static String getAccountType(Context c) {
        return c.getApplicationContext().getPackageName() + ".bradatec";
    }

    public static Account getAccount(Context c) {
        Account[] accounts = listAccounts(c);
        // Only the first of possibly several accounts counts; with none, null is returned, which
        // resolveStatus maps to NO_ACCOUNT.
        return (accounts.length > 0) ? accounts[0] : null;
    }

    public static AccountStatus getAccountStatus(Context c) {
        log.debug("Getting account status");
        return resolveStatus(c, getAccount(c));
    }

    public static Account[] listAccounts(Context context) {
        String accountType = getAccountType(context);
        log.trace("Listing accounts for type: {}", accountType);
        Account[] accounts = new Account[0];

        if (context != null && accountType != null) {
            AccountManager accountManager = AccountManager.get(context);
            accounts = accountManager.getAccountsByType(accountType);
        } else {
            log.warn("Couldn't list accounts - context " + context + " type: " + accountType);
        }
        return accounts;
    }


    public static void wipeAccounts(Context context) {
        log.warn("triggering to remove all accounts of type " + getAccountType(context));
        if (context == null) {
            throw new IllegalArgumentException("Must provide a context to handle accounts");
        }
        Intent wipeAction = new Intent(context, AccountIntentService.class);
        wipeAction.setAction("ACTION_WIPE");
        // new Handler() needs a Looper on the calling thread, so this must be called from the main
        // thread or another looper thread.
        wipeAction.putExtra("EXTRA_RESULT", new WipeResultReceiver(new Handler()));

        try {
            context.startService(wipeAction);
            log.debug("account wipe triggered");
        } catch (IllegalStateException ise) {
            log.error("Not allowed to wipe the account - the app is in the background");
        }

    }

    public static AccountStatus resolveStatus(Context context, Account a) {
        AccountStatus status = AccountStatus.NO_ACCOUNT;

        // Checks run in a fixed order: no account gives NO_ACCOUNT, no backend URI gives INVALID,
        // and a pending token gives ACTIVATION_PENDING. With none of these and no hmac_rai, the
        // status stays SERVICE_KNOWN.
        if (a != null) {
            AccountManager manager = AccountManager.get(context);
            String accountServiceUri = manager.getUserData(a, "account_backend_uri");
            if (!TextUtils.isEmpty(accountServiceUri)) {
                status = AccountStatus.SERVICE_KNOWN;
                String pendingToken = manager.getUserData(a, "account_pending_token");
                if (!TextUtils.isEmpty(pendingToken)) {
                    status = AccountStatus.ACTIVATION_PENDING;
                } else {
                    String authToken = manager.getUserData(a, "hmac_rai");
                    if (!TextUtils.isEmpty(authToken)) {
                        // The auth token is peeked with the account type as token type, and
                        // peekAuthToken reads only the cached token. For example, a backend URI
                        // and hmac_rai with no pending token and no cached token give
                        // UNAUTHORIZED.
                        final String t = manager.peekAuthToken(a, getAccountType(context));
                        if (TextUtils.isEmpty(t)) {
                            //we have a token, but no auth token - unauthorized for this backend...
                            log.warn("Peeking an account token returned null -> unauth?");
                            status = AccountStatus.UNAUTHORIZED;
                        } else {
                            //RAI and auth token are both present
                            status = AccountStatus.ACTIVATED;
                        }
                    }
                }
            } else {
                status = AccountStatus.INVALID;
            }

        }

        log.debug("Account {} status: {}", (a != null) ? a.name : status.toString(), status.toString());

        return status;
    }


    public static void disableAccounts(Context context) {
        log.warn("disabling all accounts of type " + getAccountType(context));
        AccountManager manager = AccountManager.get(context);
        for (Account a : listAccounts(context)) {
            log.debug("disabling account: " + a.name);
            // Clearing the backend URI first means any account that survives a failed wipe
            // resolves to INVALID rather than ACTIVATED.
            manager.setUserData(a, "account_backend_uri", null);
            manager.setUserData(a, "account_pending_token", null);
            manager.setUserData(a, "hmac_rai", null);
            manager.setUserData(a, "account_pin", null);
            manager.setUserData(a, "account_tag_id", null);
        }

        // The wipe runs asynchronously in AccountIntentService, so accounts may still be listed
        // when this returns.
        wipeAccounts(context);
    }


}

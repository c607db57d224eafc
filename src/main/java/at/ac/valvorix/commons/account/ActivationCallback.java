/*
 * Handles the response to the activation request. On success it stores the response's Location
 * header on the app's account under the pending-token key, encrypted when a cipher is set, and
 * reports completion. Otherwise it reports an error through the inherited send methods. The stored
 * value is what the credentials action of the remote authenticator service later reads back and
 * requests.
 */
package at.ac.valvorix.commons.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;

public class ActivationCallback extends BradatecCallback {

    private final static Logger log = LoggerFactory.getLogger(ActivationCallback.class);

    public ActivationCallback(Intent intent) {
        super(intent);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            String location = response.header("Location");
            AccountManager accountManager = AccountManager.get(AppContext.getContext());
            Account account = AccountUtils.getAccount(AppContext.getContext());
            if (account != null) {
                if (location != null) {
                    accountManager.setUserData(account, "account_pending_token",
                        cipher != null ? cipher.encryptText(location) : location);
                    sendCompletion();
                } else {
                    log.warn("Got no location header -> clearing account user data");
                    // A missing header also clears any earlier pending token, so a stale location
                    // cannot be picked up by a later credentials request.
                    accountManager.setUserData(account, "account_pending_token", null);
                    sendError(new IllegalArgumentException("Got no location header from activation request"), null);
                }
            } else {
                log.error("We don't have an account to store the location to - dropping on the floor");
                sendError(new IllegalArgumentException("No account to store the location to"), null);
            }
        } else {
            // Any non-2xx response reports an error with neither an exception nor a URL.
            sendError(null, null);
        }
    }
}

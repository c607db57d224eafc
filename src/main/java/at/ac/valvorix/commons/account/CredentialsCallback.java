/*
 * Handles the response to the credentials request by parsing the body as JSON and taking the
 * remote access id and key from the first element of the assignments array. These are stored on
 * the app's account, encrypted when a cipher is set. On success it enables automatic and periodic
 * sync, clears the pending activation token and reports completion. With no assignments it clears
 * the stored id and password and reports an error carrying the request URL.
 */
package at.ac.valvorix.commons.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.diabcare.sync.ReportSyncAdapter;

public class CredentialsCallback extends BradatecCallback {

    private final static Logger log = LoggerFactory.getLogger(CredentialsCallback.class);

    public CredentialsCallback(Intent intent) {
        super(intent);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        if (BuildInfo.debuggable) {
            // responseBody is inherited and read after the superclass call; since it may hold
            // access keys, it is only logged in debuggable builds.
            log.debug("Response Body: " + responseBody);
        }
        AccountManager accountManager = AccountManager.get(AppContext.getContext());
        Account account = AccountUtils.getAccount(AppContext.getContext());
        try {
            JSONObject json = new JSONObject(responseBody);
            // getJSONArray throws JSONException when the key is missing or not an array, and the
            // catch below reports that; an empty array goes to the else branch.
            JSONArray assignments = json.getJSONArray("assignments");
            if (assignments != null && assignments.length() > 0) {
                // Only the first assignment is used; any further entries are ignored.
                String rai = cipher != null ?
                        cipher.encryptText(((JSONObject) assignments.get(0)).getString("remote_access_id"))
                        : ((JSONObject) assignments.get(0)).getString("remote_access_id");
                String rak = cipher != null ?
                        cipher.encryptText(((JSONObject) assignments.get(0)).getString("remote_access_key"))
                        : ((JSONObject) assignments.get(0)).getString("remote_access_key");
                accountManager.setUserData(account, "hmac_rai", rai);
                accountManager.setPassword(account, rak);
                // The key is stored both as the password and as the auth token for the account's
                // own type.
                accountManager.setAuthToken(account, account.type, rak);
                GenericBradatecAccount.setSyncAutomatically(account, true);
                ReportSyncAdapter.schedulePeriodicSync(account);
                log.debug("Removing activation token from accounts user data - since we were successful");
                // With the pending token cleared, a later credentials request finds no token and
                // fails early in the service.
                accountManager.setUserData(account, "account_pending_token", null);
                sendCompletion();
            } else {
                accountManager.setUserData(account, "hmac_rai", null);
                accountManager.setPassword(account, null);
                sendError(new Exception("No assignments while getting the credentials"),
                        call.request().url().toString());
            }
        } catch (JSONException je) {
            sendError(je, call.request().url().toString());
        }
    }
}

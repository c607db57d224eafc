/*
 * Handles two intent actions in a background service, one intent at a time on its worker thread.
 * Activation first replaces any existing account with one named by the intent, storing the backend
 * URI and optional credentials. It then posts the device name and PIN to the backend's activate
 * endpoint, and ActivationCallback stores the returned location as the pending token. The
 * credentials action reads that token back, decrypts it and requests it, and CredentialsCallback
 * stores the received keys. Both actions report to the ResultReceiver passed in the intent;
 * failures found before any request use result code 2.
 */
package at.ac.valvorix.commons.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials;
import at.ac.valvorix.commons.droid.util.StringUtils;

import app.bradatec.config.BuildInfo;
import app.crypto.SecretCipher;
import app.net.headers.HttpUtils;
import app.bradatec.sync.HttpClientFactory;
import app.bradatec.sync.BradatecCallback;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bradatec Service. Use this to contact the backend for several kinds of activities. E.g.: retrieving
 * credentials after the activation of a device.
 * Valid actions:
 * - "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.ACTIVATE"
 * - "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.GET_CREDENTIALS"
 */
public class BradatecRemoteAuthenticatorService extends IntentService {

    /**
     * Package-visible so the account removal task and its callback can log through it.
     */
    static final Logger log = LoggerFactory.getLogger(BradatecRemoteAuthenticatorService.class);

    private OkHttpClient httpClient;

    public BradatecRemoteAuthenticatorService() {
        super(BradatecRemoteAuthenticatorService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.trace("BradatecRemoteAuthenticatorService.onCreate");
        // The client has to exist before any intent is handled, since both request paths call
        // newCall on it.
        this.httpClient = HttpClientFactory.createHttpClient(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("Destroying service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.trace(String.format("handling intent - action: %s data: %s", intent.getAction(),
            intent.toUri(Intent.URI_INTENT_SCHEME)));
        ResultReceiver receiver = intent.getParcelableExtra(
            "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.STATUS_RECEIVER");
        if ("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.ACTIVATE".equals(intent.getAction())) {
            log.debug("action activate");
            // The account is replaced before the request is sent, so that ActivationCallback,
            // which looks up the app's account, finds the new one when the response arrives.
            persistAccount(intent);
            handleActivate(intent, receiver);
        } else if ("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.GET_CREDENTIALS"
                .equals(intent.getAction())) {
            log.debug("Trying to get the credentials for a pending account");
            handleGetCredentials(intent, receiver);
        } else {
            log.warn("Didn't get an known ACTION in remote auth service: " + intent.getAction());
        }
    }

    /**
     * Posts the device name and PIN as form fields to the activate endpoint. The request is
     * enqueued asynchronously, so this method returns before the response and the callback reports
     * the outcome.
     */
    private void handleActivate(Intent intent, ResultReceiver receiver) {
        String name = intent.getStringExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.AUTH.NAME");
        String pin = intent.getStringExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.AUTH.PIN");
        // The path below is appended by plain string concatenation, so the base must already end
        // with a slash for the URL to come out right.
        String backend = HttpUtils
            .withTrailingSlash(intent.getStringExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.AUTH.URI"));

        BradatecCallback activationCallback = new ActivationCallback(intent);
        // Missing name, pin or backend is reported to the receiver without any network call.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(backend)) {
            String logMessage;
            if (BuildInfo.debuggable) {
                logMessage = String
                    .format("Didn't get username ('%s'), backend ('%s') or pin ('%s') in remote auth service", name,
                        backend, pin);
            } else {
                logMessage = String
                    .format("Didn't get username ('%s'), backend ('%s') or pin ('%s') in remote auth service", name,
                        backend, StringUtils.mask(pin));
            }
            log.warn(logMessage);
            // The receiver gets the same text that was logged, with the PIN in full only in
            // debuggable builds.
            sendFailure(receiver, logMessage);
        } else {
            activationCallback.setResultReceiver(receiver);
            activationCallback.setCipher(SecretCipher.getInstance(this));
            Request.Builder requestBuilder =
                new Request.Builder().url(URI.create(backend + "api/v1/setup/activate/").toString());
            for (HttpUtils.DefaultHeaders.Header header : HttpUtils.DefaultHeaders.createDefaults()) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
            RequestBody formBody = new FormBody.Builder()
                .add("DEVICE_ID", name)
                .add("PIN", pin)
                .build();
            requestBuilder.post(formBody);
            Call call = httpClient.newCall(requestBuilder.build());
            // enqueue runs the request on the HTTP client's own threads, so the intent handler can
            // finish while the response is still pending.
            call.enqueue(activationCallback);
        }
    }

    /**
     * Retrieves the pending token stored by the activation step and decrypts it. If the token is
     * non-empty, it issues a request to that URL and CredentialsCallback handles the answer.
     */
    private void handleGetCredentials(Intent intent, ResultReceiver receiver) {
        Account account = AccountUtils.getAccount(this);
        log.debug("using account: " + account);
        AccountManager accountMgr = AccountManager.get(this);
        String activationToken = null;
        // Any exception while reading, decrypting or normalising the token leaves activationToken
        // null, which routes to the failure report below.
        try {
            activationToken = HttpUtils.withTrailingSlash(
                SecretCipher.getInstance(this).decryptText(
                    accountMgr.getUserData(account, "account_pending_token")));
        } catch (Exception e) {
            log.error("Couldn't get the activation uri from account - no pending activation");
        }

        if (BuildInfo.debuggable) {
            log.debug("Trying to get credentials from: " + activationToken);
        }
        BradatecCallback credentialsCallback = new CredentialsCallback(intent);
        credentialsCallback.setResultReceiver(receiver);
        credentialsCallback.setCipher(SecretCipher.getInstance(this));
        if (!TextUtils.isEmpty(activationToken)) {
            enqueueCall(HttpUrl.parse(URI.create(activationToken).toString()), credentialsCallback);
        } else {
            String errMsg = "No token to retrieve credentials for";
            log.warn(errMsg);
            sendFailure(receiver, errMsg);
        }
    }

    /** Reports an error that happened before any request was made (the callbacks need a call). */
    private static void sendFailure(ResultReceiver receiver, String message) {
        if (receiver != null) {
            Bundle error = new Bundle();
            error.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.ERROR_DETAIL_MSG", message);
            // Result code 2 is the code ActivationStatusReceiver treats as an error, and the
            // message travels under the error-detail key.
            receiver.send(2, error);
        }
    }

    private void enqueueCall(HttpUrl httpUrl, BradatecCallback callback) {
        Collection<HttpUtils.DefaultHeaders.Header> extraHeaders = Collections.emptyList();
        enqueueCallWithHeaders(httpUrl, callback, extraHeaders);
    }

    /**
     * Builds a GET request to the URL with the default headers first and the caller's headers
     * after them, then enqueues it with the callback. addHeader keeps duplicate names rather than
     * replacing them.
     */
    private void enqueueCallWithHeaders(HttpUrl httpUrl, BradatecCallback callback,
        Collection<HttpUtils.DefaultHeaders.Header> headers) {
        Request.Builder requestBuilder = new Request.Builder().url(httpUrl);
        for (HttpUtils.DefaultHeaders.Header header : HttpUtils.DefaultHeaders.createDefaults()) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }
        for (HttpUtils.DefaultHeaders.Header header : headers) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }
        Call call = httpClient.newCall(requestBuilder.build());
        call.enqueue(callback);
        log.debug("Call to " + httpUrl + " enqueued");
    }

    /**
     * Replaces the app's account with a new one named by the intent's name extra. The normalised
     * backend URI goes into user data and, when supplied, the credentials parcel is persisted on
     * the account. With an empty name, an existing account is still removed but none is created.
     */
    private void persistAccount(Intent intent) {
        Account account = AccountUtils.getAccount(this);
        AccountManager accountMgr = AccountManager.get(this);
        // TODO: wonder whether we should support multiple accounts for one app in the long run?
        String userName = intent.getStringExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.AUTH.NAME");
        String baseUri = HttpUtils
            .withTrailingSlash(intent.getStringExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.AUTH.URI"));
        log.info("Persisting backend uri: " + baseUri);

        AppAuthCredentials credentials = intent.getParcelableExtra(
            "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.PROTECT");
        // delete an existing account when we get a new one
        if (account != null) {
            log.debug("Removing account since we already have one");
            // Blocks this worker thread until every removal callback has counted down, so the new
            // account is added only after the old ones are gone.
            removeAllAccounts(this);
        }
        if (!TextUtils.isEmpty(userName)) {
            account = new Account(userName, AccountUtils.getAccountType(this));
            accountMgr.addAccountExplicitly(account, null, null);
            accountMgr.setUserData(account, "account_backend_uri", baseUri);
            if (credentials != null) {
                credentials.persist(this, account);
            }
        } else {
            log.error("Cannot create an account w/ no name");
        }
    }

    /**
     * Removes every account of the app's account type on a separate thread and waits on a latch
     * sized to the number of accounts. With zero accounts the latch starts at zero and await
     * returns at once.
     */
    private static void removeAllAccounts(Context context) {
        log.warn("removing all accounts of type " + AccountUtils.getAccountType(context));
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType(AccountUtils.getAccountType(context));
        // One count per account; each RemoveAccountCallback counts down once, even when removal
        // fails, so the wait ends after all callbacks have run.
        CountDownLatch latch = new CountDownLatch(accounts.length);
        // The callbacks arrive on the main thread, so this waiting method must run off the main
        // thread or the latch never reaches zero.
        new Thread(new AccountRemovalTask(accounts, mAccountManager, latch)).start();
        log.debug("Waiting for latch");
        try {
            latch.await();
        } catch (InterruptedException ie) {
            log.error("Latch broken");
        }
        log.debug("Latch released");
    }

}

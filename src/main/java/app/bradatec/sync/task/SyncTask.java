package app.bradatec.sync.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.api.ObservationApi;
import app.bradatec.config.AppContext;
import app.net.headers.HttpUtils;
import app.bradatec.sync.HttpClientFactory;
import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;

public abstract class SyncTask extends AsyncTask<Uri, Void, SyncResult> {
    private static final Logger logger = LoggerFactory.getLogger(SyncTask.class);

    private final ResultReceiver receiver;
    protected final ContentResolver contentResolver;
    protected final OkHttpClient httpClient;
    protected final int preferenceValue;
    protected final String baseUrl;

    private String threadName;

    protected final Collection<String> extraHeaders = new ArrayList<String>();
    protected final Collection<String> pendingIds = Arrays.<String>asList();


    public SyncTask(ResultReceiver rs) {
        receiver = rs;

        Context context = AppContext.getContext();
        contentResolver = context.getContentResolver();

        preferenceValue = ApplicationConfigPreferences.getSyncRetryCount();
        httpClient = HttpClientFactory.createHttpClient(context);

        baseUrl = resolveBackendUri(context);
    }

    /**
     * Return the targeted result receiver
     * @return One of the classes that implements the ResultReceiver interface
     */
    protected ResultReceiver getReceiver() {
        return receiver;
    }

    protected void saveThreadName() {
        this.threadName = Thread.currentThread().getName();
    }


    protected void restoreThreadName() {
        Thread.currentThread().setName(threadName);
    }


    private String resolveBackendUri(Context context) {
        String baseUri;
        Account account = AccountUtils.getAccount(context);
        AccountUtils.AccountStatus status = AccountUtils.getAccountStatus(context);
        logger.info("Account status: {} - {} ", status, account);

        if ((account != null) && AccountUtils.AccountStatus.ACTIVATED.equals(status)) {
            AccountManager am = AccountManager.get(context);
            baseUri = am.getUserData(account, "account_backend_uri");
        } else {
            Cursor cursor = contentResolver.query(
                    DeviceConfigContract.ServiceSelectionTable.SELECTED_URI, null, null, null, null);
            if (cursor.moveToFirst()) {
                baseUri = cursor.getString(cursor.getColumnIndex("uri"));
            } else {
                baseUri = null;
            }
            cursor.close();
        }
        return baseUri;
    }


    /**
     * Perform the http PUT request with the given url and json body
     * @param endpoint url request for PUT
     * @param body the json object that is sent
     * @param out callback after the http request
     */
    protected void putJson(HttpUrl endpoint, JSONObject body, BradatecCallback out) {
        Request.Builder request = new Request.Builder().url(endpoint);
        request.put(RequestBody.create(MediaType.parse("application/json"), body.toString().getBytes()));

        if (out != null) {
            out.setResultReceiver(receiver);
            Call c = httpClient.newCall(request.build());

            try {
                Response resp = c.execute();
                out.onResponse(c, resp);
                if (isAuthError(resp)) {
                    cancel(false);
                }

            } catch (IOException e) {
               out.onFailure(c, e);
            }
        }
    }


    /**
     * Send result receiver status message
     * @param status status
     * @param extra data
     */
    protected void sendStatus(int status, Bundle extra) {
        if (receiver != null) {
            logger.debug("Bradatec task status {} -> {}", status, receiver);
            receiver.send(status, extra);
        } else {
            logger.warn("No receiver set to send {} to", status);
        }
    }


    /**
     * Convenience method to send status to
     * @param status status information
     */
    protected void sendStatus(int status) {
        sendStatus(status, Bundle.EMPTY);
    }


    /**
     * Search for a value of a given key in the cursor of server configuration values
     * @param values cursor with results
     * @param key is used to search for a server config value
     * @return server config value
     */
    protected String findValue(Cursor values, String key) {
        String serverUri = null;
        int keyIdx = values.getColumnIndex("key");
        int valIdx = values.getColumnIndex("value");

        if (values.moveToFirst()) {
            String k = values.getString(keyIdx);
            if (k.equals(key)) {
                serverUri = values.getString(valIdx);
            }

            while ((serverUri == null) && values.moveToNext()) {
                k = values.getString(keyIdx);
                if (k.equals(key)) {
                    serverUri = values.getString(valIdx);
                }
            }
        }
        return serverUri;
    }


    /**
     * Look up the most recent operation stored in the database for the given data
     * @param op Operation database entry
     * @return retry count of the most recent matching operation, 0 if there is none
     */
    protected int getRetryCount(Uri op) {
        int retry = 0;

        String[] selectionArgs = {op.toString()};
        String[] columns = {"_id", "retry"};
        String selectionClause = "data = ?";

        Cursor opCursor = contentResolver.query(NetworkOperationContract.OperationTable.OPERATION_URI,
                columns, selectionClause, selectionArgs, "ts_last_op DESC");
        if (opCursor.moveToNext()) {
            retry = opCursor.getInt(opCursor.getColumnIndex("retry"));
        }
        opCursor.close();
        return retry;
    }


    /**
     * Build the URI path for the request based on the endpoint API path for observation
     * @param endpointPath endpoint path for observation
     * @return uri for the request
     */
    protected URI buildUri(String endpointPath) {
        StringBuilder uri = new StringBuilder(baseUrl);
        uri.append(String.format(Locale.US, ObservationApi.observationPath, endpointPath));
        return URI.create(HttpUtils.withTrailingSlash(uri.toString()));
    }


    /**
     * Perform the http POST request with the given url and json body
     * @param endpoint url request for POST with a payload
     * @param body the json object that is sent
     * @param out callback after the http request
     */
    protected void postJson(HttpUrl endpoint, JSONObject body, BradatecCallback out) {
        Request.Builder request = new Request.Builder().url(endpoint);
        request.post(RequestBody.create(MediaType.parse("application/json"), body.toString().getBytes()));

        out.setResultReceiver(receiver);
        Call c = httpClient.newCall(request.build());

        try {
            Response resp = c.execute();
            out.onResponse(c, resp);
        } catch (IOException e) {
            out.onFailure(c, e);
        }
    }


    /** Returns true in case the response indicates an authorisation failure */
    private boolean isAuthError(Response resp) {
        int responseCode = resp.code();
        return ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) || ((responseCode == HttpURLConnection.HTTP_FORBIDDEN)));
    }


    /**
     * Perform the http PUT request with the given url and file body
     * @param endpoint url request for PUT with a file content
     * @param body the File object that is sent
     * @param out callback after the http request
     * @throws MalformedURLException if the file location cannot be turned into a URL
     */
    protected void putFile(HttpUrl endpoint, File body, BradatecCallback out) throws MalformedURLException {
        Request.Builder request = new Request.Builder().url(endpoint);
        String mime = HttpUtils.mimeTypeFromUrl(body.toURI().toURL().toString());
        request.put(RequestBody.create(MediaType.parse(mime), body));

        out.setResultReceiver(receiver);
        Call c = httpClient.newCall(request.build());

        try {
            Response resp = c.execute();
            out.onResponse(c, resp);
        } catch (IOException e) {
            out.onFailure(c, e);
        }
    }


    protected void executeGet(HttpUrl confirm, BradatecCallback out) {
        executeGet(confirm, out, Collections.<HttpUtils.DefaultHeaders.Header>emptyList());
    }


    /**
     * Make a http GET request with the given url and the bradatec headers
     * @param confirm url for the request
     * @param out callback after the http request
     * @param extraRequestHeaders headers sent in addition to the default ones
     */
    protected void executeGet(HttpUrl confirm, BradatecCallback out,
                              Collection<HttpUtils.DefaultHeaders.Header> extraRequestHeaders) {

        try {
            Request.Builder request = new Request.Builder().url(confirm);

            for (HttpUtils.DefaultHeaders.Header h : HttpUtils.DefaultHeaders.createDefaults()) {
                request.addHeader(h.getName(), h.getValue());
            }

            // add more headers in case they are given
            for (HttpUtils.DefaultHeaders.Header h : extraRequestHeaders) {
                request.addHeader(h.getName(), h.getValue());
            }

            out.setResultReceiver(receiver);
            Call c = httpClient.newCall(request.build());
            try {
                Response resp = c.execute();
                out.onResponse(c, resp);
            } catch (IOException e) {
                if (out != null) {
                    out.onFailure(c, e);
                }
            }
        } catch (NullPointerException npe) {
            logger.error("executeGET: Cannot create a request w/o a target URL");
            // No request was made, so no callback reports: the receiver gets the error here.
            if (confirm == null) {
                sendStatus(2);
            }
        }
    }
}

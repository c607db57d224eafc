package app.bradatec.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.account.GenericBradatecAccount;

import at.ac.valvorix.commons.droid.sntp.Clock;

import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;

import app.cache.operation.Operations.OperationStatus;
import app.crypto.SecretCipher;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp callback that records the outcome of one request in a row of the network operation table.
 * The row is keyed by the intent's data URI and action. An existing row for the same pair is
 * reused rather than duplicated.
 */
public class BradatecCallback implements Callback {

    private final static Logger LOG = LoggerFactory.getLogger(BradatecCallback.class);

    /**
     * The receiver to forward updates about the status of the API call to.
     */
    protected ResultReceiver resultReceiver;

    /**
     * The HTTP response code of the most recent operation.
     */
    protected int responseCode;

    /**
     * The HTTP response headers of the most recent operation. Might be null
     * in case of errors prior the expiration of the HTTP response headers.
     */
    private Headers responseHeaders;

    /**
     * The HTTP response body of the most recent operation. Might be empty
     * or null in case of errors prior the expiration of the HTTP response body.
     */
    protected String responseBody = null;

    /**
     * The current record URI about which this task has been triggered to carry
     * out a network operation
     */
    protected Uri uri;

    /**
     * The current action which is being carried out about the data item
     * referenced by {@link #uri}.
     */
    protected String action;

    private final Uri operationUri;

    private final ContentResolver contentResolver;

    protected SecretCipher cipher = null;

    protected SyncResult syncResult;
    private int retryCount = 0;

    /**
     * Constructing a callback already queries the operation table and may insert a PROCESSING row,
     * even if no call is ever enqueued with it.
     */
    public BradatecCallback(Intent i) {
        super();
        contentResolver = AppContext.getContext().getContentResolver();
        this.uri = i.getData();
        this.action = i.getAction();
        operationUri = resolveOperationUri(action, uri);
    }

    public BradatecCallback setSyncResult(SyncResult syncResult) {
        LOG.debug("Setting sync result to observe result {}", syncResult);
        this.syncResult = syncResult;
        return this;
    }

    public void setResultReceiver(final ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void setCipher(final SecretCipher secretCipher) {
        LOG.debug("Setting cipher in BradatecCallback (database content will "
                + "be encrypted): " + secretCipher);
        this.cipher = secretCipher;
    }

    private OperationStatus getOperationStatus() {
        OperationStatus operationStatus;
        if (this.isSuccessful()) {
            operationStatus = OperationStatus.DONE_OK;
        } else {
            operationStatus = OperationStatus.DONE_FAIL;
        }

        return operationStatus;
    }

    private String getResultBody() {
        String resultBody = responseBody;

        if (cipher != null) {
            resultBody = cipher.encryptText(resultBody);
        }

        return resultBody;
    }

    /**
     * Checks whether the response indicates an unauthorized account and, if
     * that is the case, removes the tokens of the account.
     */
    private void handleUnauthorized() {
        if ((responseCode == 401) || (responseCode == 403)) {
            LOG.warn("detected unauthorized account");
            GenericBradatecAccount.removeAllTokens(AppContext.getContext());
        }
    }


    private boolean isSuccessful() {
        // Integer division maps every 2xx code to 2, for example 204 / 100 = 2. A code still at 0
        // because no response arrived counts as a failure.
        return (responseCode / 100) == 2;
    }

    protected void readResponse(Response response) throws IOException {
        // The body is buffered whole into memory and can be read only once, so this must run
        // before anything else touches response.body().
        responseBody = response.body().string();
        responseHeaders = response.headers();
    }


    public String getContentType() {
        // responseHeaders stays null until readResponse has run. Calling this after onFailure, or
        // before any response, throws NullPointerException.
        return responseHeaders.get("Content-Type");
    }

    public String getContentEncoding() {
        return responseHeaders.get("Content-Encoding");
    }

    /**
     * Sends a notification to the result receiver that the processing
     * of the async request completed.
     */
    protected void sendCompletion() {
        if (resultReceiver != null) {
            resultReceiver.send(3, Bundle.EMPTY);
        }
    }

    /**
     * Triggers the update of the matching operation record in the database
     * which results in all persisted information from the most recent network
     * operation being persisted.
     */
    protected void finish() {
        updateOperation(null);
    }


    @Override
    public void onFailure(Call call, IOException e) {
        // No response was read here, so responseCode keeps its previous value, normally 0. The
        // stored status is therefore DONE_FAIL.
        LOG.error("{} {} failed: {}", call.request().method(), call.request().url(), e);

        Exception exceptionToSend = e;

        sendError(exceptionToSend, call.request().url().toString());
        updateOperation(exceptionToSend);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LOG.trace(".onResponse: " + response);

        // The body is read before responseCode is set. If reading throws, the exception leaves
        // onResponse and the operation row is not updated.
        readResponse(response);

        if (BuildInfo.debuggable) {
            LOG.debug("[DBG] Response Body: " + responseBody);
        }

        responseCode = response.code();
        LOG.debug("Status: " + responseCode);
        // The row is written with the 401/403 code before the account tokens are dropped, so the
        // failure is persisted either way.
        finish();

        handleUnauthorized();

        // The body was already consumed by string(). Closing it here releases the connection back
        // to the pool.
        response.body().close();
    }

    private Uri resolveOperationUri(String action, Uri uri) {
        Uri operation = findExistingOperation(uri, action);
        if (operation == null) {
            operation = insertOperation(action, uri);
        }
        return operation;
    }

    protected void sendError(Exception e, String endpoint) {
        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            // Code 2 carries error details to the receiver. Code 3 (sendResult, sendCompletion)
            // signals completion.
            bundle.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE", responseBody);

            bundle.putInt("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_SC", responseCode);

            if (e != null) {
                bundle.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.ERROR_DETAIL_MSG", e.getMessage() + "@" + endpoint);
            }

            resultReceiver.send(2, bundle);
        }
    }

    protected void sendResult(Bundle data) {
        if (resultReceiver != null) {
            resultReceiver.send(3, data);
        }
    }

    private Uri findExistingOperation(Uri forUri, String forAction) {
        Uri retval = null;
        String localId;
        if (forUri != null) {
            final String[] selectionArgs;
            final String selection;
            localId = forUri.toString();
            selection = "data= ? AND operation = ?";
            selectionArgs = new String[]{localId, forAction};

            final String[] result_columns = new String[]{
                    "_id",
                    "retry"
            };

            final Cursor c = AppContext.getContext().getContentResolver().query(NetworkOperationContract.OperationTable.OPERATION_URI, result_columns, selection, selectionArgs, null);

            if (c.moveToNext()) {
                LOG.debug("An operation for " + forUri + " has already been started");
                // Only the first matching row is used. Its URI is the table URI with the row _id
                // appended, which is what updateOperation writes to.
                retval = NetworkOperationContract.OperationTable.OPERATION_URI.buildUpon().appendPath(Long.toString(c.getLong(c.getColumnIndex("_id")))).build();
                retryCount = c.getInt(c.getColumnIndex("retry"));
            }

            c.close();
        }

        return retval;
    }

    private Uri insertOperation(String forAction, Uri forUri) {
        Uri operationUri;
        ContentValues values = new ContentValues();

        values.put("operation", forAction);
        // A null URI is stored as an empty string. findExistingOperation skips the lookup for a
        // null URI, so every such callback inserts a fresh row.
        values.put("data", forUri == null ? "" : forUri.toString());
        values.put("retry", 0);
        values.put("status", OperationStatus.PROCESSING.name());
        values.put("ts_last_op", Clock.now());

        operationUri = AppContext.getContext().getContentResolver().insert(NetworkOperationContract.OperationTable.OPERATION_URI, values);

        LOG.debug("Inserted new network operation " + operationUri);

        retryCount = 0;

        return operationUri;
    }

    /**
     * Updates all newly persisted information in the database about the most recent
     * network operation. The method will use the received Operation URI to access
     * the row of the operation record and update its data.
     */
    protected void updateOperation(Exception e) {
        LOG.debug("Updating network operation: " + operationUri + " encrypted: " + (cipher != null));
        String result;
        OperationStatus operationStatus = getOperationStatus();
        String status = operationStatus.name();

        LOG.debug("Status Code: " + responseCode);
        LOG.debug("network operation status: " + status);

        ContentValues values = new ContentValues();
        if (e != null) {
            LOG.debug("Updating network operation for an exception: " + e);
            result = e.toString();
            values.put("result", result);
        } else {
            LOG.debug("Updating network operation for a normal response");
            if (cipher != null) {
                // Only the persisted result is encrypted. responseBody in memory and the bundle
                // built by sendError keep the body as received.
                values.put("result", getResultBody());
            } else {
                values.put("result", responseBody);

            }
        }

        // For an exception before any response, result_code is 0, while result holds the
        // exception's toString().
        values.put("result_code", responseCode);
        values.put("status", status);

        int updated = contentResolver.update(operationUri, values, null, null);
        LOG.debug(String.format("Updated %s rows", updated));
    }
}

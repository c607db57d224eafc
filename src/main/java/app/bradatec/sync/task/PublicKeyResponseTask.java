/*
 * Stores a downloaded public key. A successful response body is written as-is to the pub_key
 * column of the selected-service row. A failed response becomes an IOException carrying the status
 * code and body, which is passed to sendError with the request URL.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;

import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicKeyResponseTask extends BradatecCallback {

    private static final Logger logger = LoggerFactory
            .getLogger(PublicKeyResponseTask.class);

    public PublicKeyResponseTask(Intent intent) {
        super(intent);
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        super.onResponse(call, response);
        if (!response.isSuccessful()) {
            // Locale.US keeps the %d formatting of the status code independent of the device
            // locale, for example "(404): " followed by the body.
            final IOException e = new IOException(String.format(Locale.US, "Couldn't get the public key from the server (%d): %s", response.code(), responseBody));
            sendError(e, call.request().url().toString());
        } else {
            logger.debug("Got pub-key from bradatec will persist for active service");
            ContentValues values = new ContentValues();
            values.put("pub_key", responseBody);
            // No selection is given, so every row behind SELECTED_URI receives the key. The
            // returned update count is not checked.
            AppContext.getContext().getContentResolver().update(DeviceConfigContract.ServiceSelectionTable.SELECTED_URI, values, null, null);
        }
    }
}

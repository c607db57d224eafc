/*
 * Marks a config row as confirmed once the server accepts a config confirmation. On a successful
 * HTTP response it writes the CONFIRMED status into the row at the base callback's uri through the
 * content resolver. Completion is then signalled whether or not the response succeeded.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;
import app.device.provider.DeviceConfigContract;

public class ConfigConfirmCallback extends BradatecCallback {
    private static final Logger logger = LoggerFactory.getLogger(ConfigConfirmCallback.class);


    public ConfigConfirmCallback(Intent request) {
        super(request);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            // update the state of the config confirmations
            ContentValues val = new ContentValues();
            val.put("status", DeviceConfigContract.ConfigStatus.CONFIRMED.toString());

            // The whole row at uri is updated, with no selection; the logged count shows how many
            // rows changed, and zero means nothing matched.
            int updatedRows = AppContext.getContext().getContentResolver().update(uri, val, null, null);
            logger.debug("Updated rows for config: " + updatedRows);
        }
        sendCompletion();
    }
}

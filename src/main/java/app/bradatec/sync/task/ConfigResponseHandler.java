/*
 * Handles the reply to a configuration download. On a successful response it writes the body and a
 * DOWNLOADED status into the content-provider row named by the inherited uri. Any other response
 * is only logged with its code, and the row is left as it was.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.provider.DeviceConfigContract;
import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;

public class ConfigResponseHandler extends BradatecCallback {
	private static final Logger	LOG = LoggerFactory.getLogger(ConfigResponseHandler.class);

	public ConfigResponseHandler(Intent origIntent) {
		super(origIntent);
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		// The inherited responseBody, uri and responseCode are read only after the base handling
		// has run.
		super.onResponse(call, response);

		if(response.isSuccessful()) {
			ContentValues values = new ContentValues();
			values.put("content", responseBody);
			values.put("status", DeviceConfigContract.ConfigStatus.DOWNLOADED.toString());

			// The call only updates and never inserts, so a uri that matches no row logs a count
			// of zero.
			int upd = AppContext.getContext().getContentResolver().update(uri, values, null, null);

			LOG.debug("Updated rows for config: " + upd);
		} else {
			LOG.error("Couldn't successfully download config {} - got response code {}", uri, responseCode);
		}
	}
}

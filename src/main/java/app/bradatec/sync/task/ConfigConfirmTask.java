/*
 * Posts a confirmation to the backend for each config row URI it is given. For every URI it builds
 * the row's config endpoint from the last path segment, builds a JSON body with the applied
 * status, and posts it synchronously through the inherited postJson. A ConfigConfirmCallback then
 * handles the response. The callback's Intent carries the row URI as its data, and the callback
 * later updates that row. The task returns no SyncResult.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import java.net.URI;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.net.headers.HttpUtils;
import app.device.provider.DeviceConfigContract;

public class ConfigConfirmTask extends SyncTask {
    private static final Logger logger = LoggerFactory.getLogger(ConfigConfirmTask.class);

    public ConfigConfirmTask() {
        super(null);
    }

    /**
     * The id is appended after the base URL and the fixed api/v1/config/ path. A trailing slash is
     * then enforced on both the base and the full URI.
     */
    private URI buildConfigUri(String configId) {
        String confirmUri = HttpUtils.withTrailingSlash(baseUrl) +
                "api/v1/config/" + configId;

        confirmUri = HttpUtils.withTrailingSlash(confirmUri);

        return URI.create(confirmUri);
    }


    private JSONObject buildConfirmJson() {
        JSONObject atom = new JSONObject();
        try {
            // The server is told the config is APPLIED, in lower case, while the callback stores
            // CONFIRMED locally. If put fails, only an error is logged and the object goes out
            // without a status.
            atom.put("status", DeviceConfigContract.ConfigStatus.APPLIED.toString().toLowerCase(Locale.US));
        } catch (JSONException e) {
            logger.error("Couldn't create JSON object for config confirmation");
        }
        return atom;
    }


    @Override
    protected SyncResult doInBackground(Uri... uris) {
        saveThreadName();

        for (Uri u : uris) {
            Intent request = new Intent("CONFIRM_CONFIG").setData(u);
            logger.debug("Confirming config {}", u);

            // getLastPathSegment yields the id, so a row URI ending in /config/42 targets the
            // endpoint for 42.
            URI confirmUri = buildConfigUri(u.getLastPathSegment());
            HttpUrl confirmUrl = HttpUrl.parse(confirmUri.toString());
            JSONObject confirmAtom = buildConfirmJson();
            postJson(confirmUrl, confirmAtom, new ConfigConfirmCallback(request));

            restoreThreadName();
        }
        return null;
    }
}

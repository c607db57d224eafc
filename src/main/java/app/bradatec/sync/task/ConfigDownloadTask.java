/*
 * Downloads configuration documents for a list of system Uris. For each Uri it sends a GET to
 * api/v1/config/<last path segment> under baseUrl. The reply goes to a ConfigResponseHandler that
 * carries an ACTION_DL_CONFIG intent with that Uri as its data.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.net.headers.HttpUtils;

public class ConfigDownloadTask extends SyncTask {

	private static final Logger	LOG = LoggerFactory.getLogger(ConfigDownloadTask.class);

	public ConfigDownloadTask() {
		super(null);
	}
	
	/**
	 * Example: system "alpha" gives baseUrl followed by api/v1/config/alpha, with both the base
	 * and the whole string passed through withTrailingSlash.
	 */
	private URI configUri(String system) {
		return URI.create(HttpUtils.withTrailingSlash(
				HttpUtils.withTrailingSlash(baseUrl) +
				"api/v1/config/" +
				system));
	}
	
	@Override
	protected SyncResult doInBackground(Uri... systemUris) {
		saveThreadName();
		
		for(Uri systemUri : systemUris) {
			Intent origIntent = new Intent("ACTION_DL_CONFIG").setData(systemUri);
			LOG.debug("action dl config: {}", origIntent.toUri(Intent.URI_INTENT_SCHEME));
			ConfigResponseHandler responseHandler = new ConfigResponseHandler(origIntent);
			
			executeGet(HttpUrl.parse(configUri(systemUri.getLastPathSegment()).toString()), responseHandler);
			
			restoreThreadName();
		}
		
		// No SyncResult is produced; each outcome is handled or logged by the response handler.
		return null;
	}
}

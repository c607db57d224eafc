/*
 * Performs GET requests for a list of resource Uris. It reports status 1 to the receiver before
 * each request and routes each reply through a GenericGetResponseHandler that carries an
 * ACTION_GENERIC_GET intent with the Uri.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.ResultReceiver;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.net.headers.HttpUtils;

public class GenericGetTask extends SyncTask {

	private static final Logger	LOG = LoggerFactory.getLogger(GenericGetTask.class);
	
	public GenericGetTask(ResultReceiver receiver) {
		super(receiver);
	}
	
	/**
	 * A leading slash marks a path relative to baseUrl: "/api/items" becomes baseUrl plus
	 * api/items, passed through withTrailingSlash. Any other string is used as given. URI.create
	 * runs first on every input, so a malformed string throws before either branch is reached.
	 */
	private URI resolveUri(String uri) {
		URI requestUri = URI.create(uri);
		if(uri.startsWith("/")) {
			return URI.create(HttpUtils.withTrailingSlash(
					HttpUtils.withTrailingSlash(baseUrl) +
					uri.substring(1)));
		} else {
			return requestUri;
		}
	}
	
	@Override
	protected SyncResult doInBackground(Uri... resourceUris) {
		saveThreadName();
		
		for(Uri resourceUri : resourceUris) {
			sendStatus(1);
			
			Intent origIntent = new Intent("ACTION_GENERIC_GET").setData(resourceUri);
			GenericGetResponseHandler responseHandler = new GenericGetResponseHandler(origIntent);
			
			URI requestUri = resolveUri(resourceUri.toString());
			executeGet(HttpUrl.parse(requestUri.toString()), responseHandler);
			
			restoreThreadName();
		}
		
		return null;
	}
}

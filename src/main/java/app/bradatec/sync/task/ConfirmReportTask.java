/*
 * Confirms reports with the backend. For each report Uri it POSTs a JSON body whose status is the
 * lower-cased CONFIRMED value to api/v1/feedback/<last segment>/status/. The reply is handled by a
 * ReportConfirmCallback that carries an ACTION_CONFIRM_REPORT intent with the Uri as its data.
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

import app.cache.report.Reports.ReportStatus;
import app.net.headers.HttpUtils;

public class ConfirmReportTask extends SyncTask {
	private static final Logger LOG = LoggerFactory.getLogger(ConfirmReportTask.class);
	
	public ConfirmReportTask() {
		super(null);
	}
	
	/**
	 * Example: a report Uri ending in 42 gives the address that reportUri builds for segment 42,
	 * with status/ appended directly after it.
	 */
	private URI statusUri(Uri reportUri) {
		return URI.create(reportUri(reportUri).toString() + "status/");
	}
	
	private URI reportUri(Uri iotReportUri) {
		return URI.create(HttpUtils.withTrailingSlash(
				HttpUtils.withTrailingSlash(baseUrl)
				+ "api/v1/feedback/"+ 
				iotReportUri.getLastPathSegment()));
	}
	
	@Override
	protected SyncResult doInBackground(Uri... iotReportUris) {
		saveThreadName();
		for(Uri iotReportUri : iotReportUris) {
			Intent origIntent = new Intent("ACTION_CONFIRM_REPORT").setData(iotReportUri);
			LOG.debug("action confirm report: " + origIntent.toUri(Intent.URI_INTENT_SCHEME));
			ReportConfirmCallback responseHandler = new ReportConfirmCallback(origIntent);
			
			postJson(HttpUrl.parse(statusUri(iotReportUri).toString()), buildStatusJson(true), responseHandler);
			
			restoreThreadName();
		}
		
		return null;
	}

	private JSONObject buildStatusJson(boolean confirmed) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", (confirmed ? ReportStatus.CONFIRMED : ReportStatus.IGNORED ).toString().toLowerCase(Locale.US));
		} catch(JSONException je) {
			LOG.error("Couldn't create JSON object for report confirmation");
		}
		return json;
	}
	
}

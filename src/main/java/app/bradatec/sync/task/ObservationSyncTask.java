/*
 * Downloads observations from the backend for a time window in Unix seconds. downSync fetches a
 * collapsed list of measurement ids and their status for the window. processObservationList then
 * updates local ACCEPTED rows, optionally deletes local rows the server no longer lists, and
 * starts a download for each completed id not yet stored. On a 413 reply or a list of more than
 * 900 entries, splitQuery halves the window into two new tasks, up to depth three. The window,
 * sync time and depth are fields, so the setters take effect only before execution.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.account.GenericBradatecAccount;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.BlacklistStore;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.diabcare.sync.SyncResultAggregator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.android.resources.ResourceUtil;
import app.api.ObservationApi;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.bradatec.sync.BradatecCallback;
import app.net.headers.HttpUtils;
import app.net.headers.HttpUtils.DefaultHeaders;
import app.observation.db.QueryHelper;
import app.sync.model.SyncContract.SyncStatus;

public class ObservationSyncTask extends SyncTask {
	
	private static final Logger	LOG = LoggerFactory.getLogger(ObservationSyncTask.class);

	/**
	 * Passed as the argument when sub-tasks are started. downSync only logs its Uri argument and
	 * builds the request from the window fields.
	 */
	public final static Uri OBSERVATIONS_URI = Uri.parse("kmc://observations/");
	
	/**
	 * -1 means unset, and downSync then fills in a value in seconds. The filled value is stored,
	 * so later Uris in the same run reuse that window.
	 */
	private long periodStart = -1;
	private long periodEnd = -1;
	/**
	 * Milliseconds from Clock.now(), taken at the start of each downSync and passed to splitQuery
	 * to fill an open end date.
	 */
	private long syncTime;

	/**
	 * Split depth: 0 for a top-level task and parent depth plus one for a sub-task. splitQuery
	 * refuses to split at 3.
	 */
	private int subQueryCount = 0;

	
	public ObservationSyncTask(ResultReceiver receiver) {
		super(receiver);
	}

	public ObservationSyncTask setPeriodEnd(long periodEnd) {
		this.periodEnd = periodEnd;
		return this;
	}

	public ObservationSyncTask setPeriodStart(long periodStart) {
		this.periodStart = periodStart;
		return this;
	}

	@Override
	protected SyncResult doInBackground(Uri... observationUris) {
		LOG.debug("doInBackground {}", Arrays.asList(observationUris));
		saveThreadName();
		
		SyncResultAggregator aggr = new SyncResultAggregator();
		for(Uri observationUri : observationUris) {
			aggr.aggregate(downSync(observationUri));
			restoreThreadName();
		}
		
		return aggr.getResult();
	}

	public ObservationSyncTask setSubQueryCount(int subQueryCount) {
		LOG.debug("setSubQueryCount: {}",subQueryCount);
		this.subQueryCount = subQueryCount;
		return this;
	}
	
	private SyncResult downSync(Uri observationUri) {
		LOG.debug("doDownSync: {} between {} - {} ({})",observationUri,periodStart,periodEnd,subQueryCount);
		SyncResult result = new SyncResult();

		syncTime = Clock.now();
		if(periodStart < 0) {
			int syncInterval = ApplicationConfigPreferences.getSyncDays();
			// 24L forces long arithmetic; in int, syncDays times 86,400,000 overflows from 25 days
			// on. Example: 7 days with syncTime 1,700,000,000,000 ms gives (1,700,000,000,000 −
			// 604,800,000) / 1000 = 1,699,395,200 s.
			periodStart = (syncTime - (syncInterval * 24L * 3600 * 1000)) / 1000;
		}
		if(periodEnd < 0) {
			periodEnd = syncTime/1000;
		}

		Request.Builder reqBuilder = new Request.Builder()
				.url(HttpUrl.parse(buildObservationsUri(periodStart,periodEnd).toString()));
		
		reqBuilder.addHeader(DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getName(),
				DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getValue());
		
		try {
			LOG.debug("Request for {} - {}", periodStart, periodEnd);
			Response resp = httpClient.newCall(reqBuilder.build()).execute();
			int respCode = resp.code();
			
			// 401 and 403 both count as lost authorization. All stored tokens are removed, one
			// auth exception is counted, and there is no retry.
			if(respCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					respCode == HttpURLConnection.HTTP_FORBIDDEN) {
				LOG.warn("detected unauthorized account");
				resp.close();
				GenericBradatecAccount.removeAllTokens(AppContext.getContext());
				result.stats.numAuthExceptions++;
			} else if (413 == respCode) {
				LOG.debug("Request too long - > will trigger sub queries -> 2 request between {} and {}", periodStart,periodEnd);
				resp.close();
				if(!splitQuery(periodStart,periodEnd,syncTime)) {
					result.stats.numIoExceptions++;
					result.moreRecordsToGet = true;
				}
			} else {
				// Any other code, including server errors, reaches JSON parsing. A body that is
				// not a JSON object counts as a parse exception.
				try {
					JSONObject jsonMsmts = new JSONObject(resp.body().string());

					result = processObservationList(jsonMsmts);
				} catch (JSONException e) {
					LOG.error("No json response object while sync down - ignoring", e);
					result.stats.numParseExceptions++;
				}
			}

		} catch (IOException e) {
			LOG.error("Couldn't get the server side list of msmst-uuids while syncing", e);
			result.stats.numIoExceptions++;
		}

		return result;
	}

	/**
	 * Expects {"observation": {"data": [...]}}, where each entry carries muuid and status. A
	 * missing observation object counts as a parse exception, while a missing data array is only
	 * logged; both leave the database unchanged.
	 */
	private SyncResult processObservationList(JSONObject jsonObsList) {
		SyncResult result = new SyncResult();

		if(BuildInfo.debuggable) LOG.debug("Collapsed msmt list: " + jsonObsList.toString());

		JSONArray collapsedMsmtUuids = null;
		try {
			JSONObject jsonObs = jsonObsList.getJSONObject("observation");
			if(jsonObs.has("data")) {
				collapsedMsmtUuids = jsonObs.getJSONArray("data");
			}

		} catch (JSONException e) {
			LOG.error("Couldn't get the server side msmst-uuids from response ",e);
			PiwikAnalytics.trackException(e);
			result.stats.numParseExceptions++;
		}

		if(collapsedMsmtUuids != null) {

			// Can't process too many mesasuremnts at once (limit of SQLite queries) - needs to process them in parts
			if(collapsedMsmtUuids.length() > 900) {
				// Above 900 entries nothing is updated, deleted or downloaded for this window;
				// only the two halves do that work.
				LOG.debug("Too many msmt uuids ({}) in response - will sub-query backend -> 2 request between {} and {}", collapsedMsmtUuids.length(), periodStart, periodEnd);
				if(!splitQuery(periodStart,periodEnd,syncTime)) {
					result.stats.numIoExceptions++;
					result.moreRecordsToGet = true;
				}
			}
			else {
				// update status of already accepted measurements
				int updateCnt = updateAcceptedMeasurements(collapsedMsmtUuids,periodStart,periodEnd);
				result.stats.numUpdates += updateCnt;
			
				// Deletion is opt-in and runs after the ACCEPTED update and before new ids are
				// collected.
				if (ApplicationConfigPreferences.isWipeDownSyncEnabled()) {
					int deleteCnt = deleteRemovedMeasurements(collapsedMsmtUuids,periodStart,periodEnd);
					result.stats.numDeletes += deleteCnt;
				}
				
				Collection<String> newMeasurements = collectNewUuids(collapsedMsmtUuids);
			
				for(String newMsmtUuid : newMeasurements) {
					if(BlacklistStore.isBlacklisted(newMsmtUuid)) {
						LOG.warn("Ignoring already blacklisted muuid " + newMsmtUuid);
					} else {
						LOG.info("Msmt-Uuid is new to us: " + newMsmtUuid);
						Uri msmtUri = MeasurementEntry.CONTENT_URI.buildUpon().appendPath(newMsmtUuid).build();
						// An id is fetched only while its retry count is at most preferenceValue.
						// Each MeasurementDownloadTask receives this same SyncResult through
						// setSyncResult.
						if(getRetryCount(msmtUri) <= preferenceValue) {
							Intent origIntent = new Intent("android.intent.action.SYNC_DOWN",msmtUri);
							BradatecCallback responseHandler = new MeasurementDownloadTask(origIntent);
							responseHandler.setSyncResult(result);
							URI downUri = observationUri(newMsmtUuid);
							executeGet(HttpUrl.parse(downUri.toString()), responseHandler, DefaultHeaders.DEFAULT_HEADERS);
						}
						else {
							LOG.warn("Ignore to download msmt from server - max retry cnt reached for: " + newMsmtUuid);
						}
	
					}
				}
			}
		} else {
			LOG.error("No msmt uuids received from server while down sync");
		}

		return result;
	}

	/**
	 * Deletes local rows with status OK or FAIL_CNT_EXCEED whose date_time falls in the window but
	 * whose msmt_uuid is absent from the server list. Rows are deleted one at a time and counted.
	 * An empty server list deletes nothing.
	 */
	private int deleteRemovedMeasurements(JSONArray collapsedMsmtUuids,long periodStart, long periodEnd) {
		int delCnt = 0;
		if(collapsedMsmtUuids.length() > 0) {
			LOG.info("Got {} msmts in sync period from backend: ", collapsedMsmtUuids.length()); // the server side 'muuids'
			// strftime('%s', ?, 'unixepoch') puts the bound seconds into the same form as
			// strftime('%s', date_time), so BETWEEN compares whole seconds with both bounds
			// included.
			final String sel =
					"sync_status IN ('" + SyncStatus.OK.toString() + "','" + SyncStatus.FAIL_CNT_EXCEED.toString() + "') AND " +
					"(strftime('%s', date_time) BETWEEN strftime('%s', ?,'unixepoch') AND strftime('%s', ?,'unixepoch')) AND "+
							"msmt_uuid NOT" +
							QueryHelper.createPlaceholders(collapsedMsmtUuids.length());

			// The two window bounds come first because their placeholders come before the id list
			// in sel. Example: 3 server entries give 5 arguments: start, end, then the three
			// muuids.
			String[] selectionArgs = new String[collapsedMsmtUuids.length()+2];
			selectionArgs[0] = Long.toString(periodStart);
			selectionArgs[1] = Long.toString(periodEnd);

			Cursor localPendingMsmtIds = null;
			try {
				for (int i = 2; i < collapsedMsmtUuids.length()+2; i++) {
					// An entry without muuid throws here before the query runs, so the whole
					// deletion is skipped and 0 is returned.
					selectionArgs[i] = collapsedMsmtUuids.getJSONObject(i - 2).getString("muuid");
				}

				// query to find msmts in sync that are NOT on the server anymore
				localPendingMsmtIds = contentResolver.query(MeasurementEntry.CONTENT_URI,ResourceUtil.DEFAULT_PROJECTION, sel, selectionArgs, null);
				while (localPendingMsmtIds.moveToNext()) {
					String muuid = localPendingMsmtIds.getString(0);
					LOG.warn("Will remove MSMT w/ UUID from DB: " + muuid);
					Uri msmtUri = MeasurementEntry.CONTENT_URI.buildUpon().appendPath(muuid).build();
					contentResolver.delete(msmtUri, null, null);
					delCnt++;
				}

			} catch (JSONException je) {
				LOG.error("Couldn't create a valid query while removing msmts told us by the backend - IGNORING");
			} finally {
				if (localPendingMsmtIds != null)
					localPendingMsmtIds.close();
			}
		} else {
			LOG.debug("No measurements retrieved from backend");
		}
		LOG.debug("Removed " + delCnt +" measurements");
		return delCnt;
	}

	/**
	 * Halves [startDate, endDate] and starts two tasks with the same receiver one level deeper. It
	 * returns false only at depth 3. The children's results are not added to this task's
	 * SyncResult. Example: depth 0 splits into 2 tasks at depth 1, then 4, then 8 at depth 3,
	 * which cannot split further.
	 */
	private boolean splitQuery(long startDate, long endDate, long syncTime) {

		if(subQueryCount >= 3) {
			LOG.error("Too many subqueries triggered - we won't be able to down sync");
			return false;
		}

		if(endDate < 0) {
			endDate = syncTime/1000;
		}

		// Split betwwen mid1 & mid2 to be sure that there is no overlap
		long mid1 = endDate - ( (endDate - startDate) / 2 );
		long mid2 = mid1 - 1;

		int tagId = subQueryCount + 1;

		LOG.info("Part{}.1 {} - {}",tagId, mid1, endDate);
		LOG.info("Part{}.2 {} - {}",tagId, startDate, mid2);

		ObservationSyncTask sub1 = new ObservationSyncTask(getReceiver());
		sub1.setPeriodStart(mid1);
		sub1.setPeriodEnd(endDate);
		sub1.setSubQueryCount(tagId);
		sub1.execute(OBSERVATIONS_URI);
		sendStatus(1);

		ObservationSyncTask sub2 = new ObservationSyncTask(getReceiver());
		sub2.setPeriodStart(startDate);
		sub2.setPeriodEnd(mid2);
		sub2.setSubQueryCount(tagId);
		sub2.execute(OBSERVATIONS_URI);
		sendStatus(1);

		return true;
	}

	/**
	 * For each local ACCEPTED row in the window, this finds the server entry with the same muuid.
	 * It hands that entry to handleBradatecStatus, or null if there is no match, and sums the
	 * returned counts. The list holds at most 900 entries.
	 */
	private int updateAcceptedMeasurements(JSONArray collapsedMsmtUuids,long periodStart, long periodEnd) {
		int updateCnt = 0;
		// With an empty server list the query is skipped and no ACCEPTED row is touched.
		if(collapsedMsmtUuids.length() > 0) {
			final String sel =
					"sync_status = '" + SyncStatus.ACCEPTED.toString() + "' AND " +
					"(strftime('%s', date_time) BETWEEN strftime('%s', ?,'unixepoch') AND strftime('%s', ?,'unixepoch')) ";
					
					
			LOG.debug("Selection: " + sel + " ; period: " + periodStart + " - " + periodEnd );
			final String[] args = { Long.toString(periodStart), Long.toString(periodEnd)};
			final Cursor cursor = contentResolver.query(	MeasurementEntry.CONTENT_URI,
					new String[] {"_id", "msmt_uuid", "sync_status"},
					sel, args, null);
			LOG.debug("Found {} accepted msmt in db -> will update their status.",cursor.getCount());
			while(cursor.moveToNext()) {
				JSONObject msmtUuidItem = null;

				// Go through the list of collapsed measurements to get the current msmt object
				for(int k = 0; k < collapsedMsmtUuids.length(); k++) {
					try {
						// we have MSMT-w/-Accepted status -> try to get the server side status from the attached json object
						String cursorBeEntry = cursor.getString(1);
						JSONObject json = collapsedMsmtUuids.getJSONObject(k);
						String jsonBeEntry = json.optString("muuid","");
						
						if( cursorBeEntry.equals(jsonBeEntry)) {
							msmtUuidItem = collapsedMsmtUuids.getJSONObject(k);
							break;
						}
					}
					catch (JSONException je) {
						LOG.error("Got an invalid json response while updating ACCEPTED msmts: " + je);
					}
				}
				updateCnt += MeasurementDownloadTask.handleBradatecStatus(msmtUuidItem);
			}
			cursor.close();
		}
		return updateCnt;
	}

	/**
	 * null gives the list endpoint api/v2/observations/, and an id "abc" gives
	 * api/v2/observations/abc. Both are appended directly to baseUrl and passed through
	 * withTrailingSlash.
	 */
	private URI observationUri(String msmtUuid) {
		return URI.create(HttpUtils.withTrailingSlash(
				new StringBuilder(baseUrl)
				.append("api/v2/observations/")
				.append(msmtUuid != null ? msmtUuid : "")
				.toString()));
	}

	/**
	 * Returns the muuids of entries with status C that are not yet in the local table, without
	 * duplicates. An unknown status makes valueOf throw IllegalArgumentException, and only that
	 * entry is skipped.
	 */
	private Collection<String> collectNewUuids(final JSONArray collapsedMsmtUuids) {
		final Collection<String> newMsmtUuids = new HashSet<String>(collapsedMsmtUuids.length());

		if(collapsedMsmtUuids.length() > 0) {

			// Get the list of downloaded MsmtUuids

			for(int k = 0; k < collapsedMsmtUuids.length(); k++) {
				try {
					JSONObject msmtUuidItem = collapsedMsmtUuids.getJSONObject(k);

					// We collect only msmts that are completed.
					String statusItem = msmtUuidItem.getString("status");
					ObservationApi.Status msmtStatus = ObservationApi.Status.valueOf(statusItem);
					if (ObservationApi.Status.C.equals(msmtStatus)) {
						String newMsmtUuid = msmtUuidItem.getString("muuid");
						if (!newMsmtUuids.add(newMsmtUuid)) {
							LOG.warn("Duplicate measurement in collapsed BRADATEC msmt list - ignoring subsequent items of:"
									+ newMsmtUuid);
						}
					}
				} catch (JSONException | IllegalArgumentException je) {
					LOG.error("Couldn't get specific msmst-uuid for down sync: " + je);
					PiwikAnalytics.trackException(je);
				}
			}

			// Remove all items from the "msmtUuids" list that are already in the DB.
			final String sel = "msmt_uuid " + QueryHelper.createPlaceholders(collapsedMsmtUuids.length());

			final Cursor cursor = contentResolver.query(	MeasurementEntry.CONTENT_URI,
					new String[] {"msmt_uuid"}, sel, newMsmtUuids.toArray(new String[newMsmtUuids.size()]), null);

			while(cursor.moveToNext()) {
				String resolvedMsmtUuid = cursor.getString(0);
				newMsmtUuids.remove(resolvedMsmtUuid);
			}
			cursor.close();

		}
		return newMsmtUuids;
	}

	/**
	 * enddate is left out when it is not positive. Example: 1500 and 2000 give the list endpoint
	 * with ?startdate=1500&collapse=true&enddate=2000.
	 */
	private Uri buildObservationsUri(long startDate, long enddate) {
		Uri.Builder uriBuilder = Uri.parse(observationUri(null).toString())
				.buildUpon()
				.appendQueryParameter("startdate", Long.toString(startDate))
				.appendQueryParameter("collapse", Boolean.TRUE.toString());

        if(enddate > 0)
            uriBuilder.appendQueryParameter("enddate", Long.toString(enddate));

		return uriBuilder.build();
	}
}

package at.ac.valvorix.commons.bradatec.deviceconfig.profilehook;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.RemoteMeasurementHelper;
import at.ac.valvorix.commons.thirdparty.config.RemoteMeasurementInfo;
import at.ac.valvorix.diabcare.persistence.ObservationContract;

import app.device.profile.DeviceProfile;
import app.bradatec.config.AppContext;
import app.nomenclature.VendorSpecProfile;
import app.observation.db.QueryHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches ebike result measurements from another app once this profile is enabled.
 * ProfileHookTrigger finds the profile by converting this class's simple name to upper snake case,
 * so renaming the class changes which profile activates it.
 */
public class MdcDevSpecProfileVndAitHfCardioEbikeResult implements ProfileHookTrigger.ProfileHook {
	private static final Logger logger = LoggerFactory.getLogger(MdcDevSpecProfileVndAitHfCardioEbikeResult.class);
	private static final String profileId = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_EBIKE_RESULT.toString();

	@Override
	public void onProfileEnabled(DeviceProfile profile) {
		logger.debug("onProfileEnabled: " + profile.getId());
		// The "uri" parameter must be an absolute URI. For the "app" scheme, its authority is
		// taken as the package name to fetch from.
		final String uriParameter = profile.getParameter("uri");
		final Uri uri = uriParameter != null ? Uri.parse(uriParameter) : Uri.EMPTY;
		switch (uri.getScheme() != null ? uri.getScheme() : "") {
			case "app":
				// The fetch runs on a background thread, so this method returns before any data is
				// read or persisted.
				new FetchEbikeResultTask().execute(uri.getAuthority());
				break;
			default:
				logger.warn("Unhandled target scheme in profile hook: " + uri.getScheme());
		}
	}

	private static final class FetchEbikeResultTask extends AsyncTask<String, Void,
			Void> {
		private static final Logger logger = LoggerFactory.getLogger(FetchEbikeResultTask.class);

		@Override
		protected Void doInBackground(String... packageNames) {

			for (String resultPackageName : packageNames) {
				logger.debug("Trying to fetch new data from " + resultPackageName);

				Collection<RemoteMeasurementInfo> measurementRefs = queryNewMeasurements(resultPackageName);
				// The return value is ignored because the list is filtered in place.
				removeAlreadyPersisted(measurementRefs);

				for (RemoteMeasurementInfo measurementRef : measurementRefs) {
					Measurement measurement = RemoteMeasurementHelper.retrieveFromPackage(profileId, resultPackageName, measurementRef);

					if (measurement != null) {
						measurement.persist();
					}

					logger.debug("Remote ebike result measurement persisted: {}", measurement);
				}

				logger.debug("Data fetch from {} finished", resultPackageName);
			}

			return null;
		}

		private Collection<RemoteMeasurementInfo> queryNewMeasurements(String resultPackageName) {
			Collection<RemoteMeasurementInfo> result = new ArrayList<>();

			// A null id means no remote row is known yet, so the query has no where clause and
			// reads from the start.
			Long lastKnownRemoteId = RemoteMeasurementHelper.getKnownMeasurementRemoteId(profileId, resultPackageName);

			Cursor cursor = null;

			try {
				String whereClause = null;
				String[] whereArgs = null;

				if (lastKnownRemoteId != null) {
					whereClause = "_id > ?";
					whereArgs = new String[]{Long.toString(lastKnownRemoteId)};
				}

				// The sort order also carries the limit, so at most 200 rows come back, oldest
				// first by _id, so later fetches continue after the last known id.
				cursor = AppContext.getContext().getContentResolver().query(
						at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitHfCardioEbikeResult.getMeasurementContentUri(resultPackageName),
						new String[]{
								"_id",
								"uuid",
								"mdc_attr_time_abs",
								"config_id"
						},
						whereClause,
						whereArgs,
						"_id ASC LIMIT 200");
				if (cursor != null) {
					logger.debug("Found {} ebike measurements after {}", cursor.getCount(), lastKnownRemoteId);

					int indexId = cursor.getColumnIndex("_id");
					int indexUuid = cursor.getColumnIndex("uuid");
					int indexMdcAttrTimeAbs = cursor.getColumnIndex("mdc_attr_time_abs");
					int indexConfigId = cursor.getColumnIndex("config_id");

					while (cursor.moveToNext()) {
						RemoteMeasurementInfo measurementRef = RemoteMeasurementInfo.of(cursor.getLong(indexId), cursor.getString(indexUuid),
								cursor.getString(indexMdcAttrTimeAbs), cursor.getInt(indexConfigId));
						result.add(measurementRef);
					}
				}
			} catch (SecurityException e) {
				logger.error("Not allowed to retrieve measurements from " + resultPackageName, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return result;
		}

		/**
		 * Removes all references from the given collection that have already been persisted.
		 */
		private Collection<RemoteMeasurementInfo> removeAlreadyPersisted(Collection<RemoteMeasurementInfo>
																		  measurementRefs) {
			// An empty list skips the query, since zero placeholders would make an invalid where
			// clause.
			if (!measurementRefs.isEmpty()) {
				String[] remoteMeasurementUuids = new String[measurementRefs.size()];
				int i = 0;
				for (RemoteMeasurementInfo measurementRef : measurementRefs) {
					remoteMeasurementUuids[i++] = measurementRef.uuid;
				}

				// One placeholder is created per uuid, matching the count and order of
				// remoteMeasurementUuids.
				String whereClause = "msmt_uuid " + QueryHelper
						.createPlaceholders(measurementRefs.size());
				Cursor cursor = AppContext.getContext().getContentResolver().query(ObservationContract.MeasurementEntry.CONTENT_URI,
						new String[]{
								"msmt_uuid"
						},
						whereClause,
						remoteMeasurementUuids,
						null);

				// remove all items found in 'cursor' from the collection
				while (cursor.moveToNext()) {
					// Only the uuid is real here; the other fields are placeholders. The remove
					// matches only if RemoteMeasurementInfo equality rests on uuid alone.
					measurementRefs.remove(RemoteMeasurementInfo.of(-1L, cursor.getString(0), null, -1));
				}
				cursor.close();
			}

			return measurementRefs;
		}

	}
}

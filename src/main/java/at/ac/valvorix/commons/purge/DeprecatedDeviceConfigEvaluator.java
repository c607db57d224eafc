package at.ac.valvorix.commons.purge;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import app.device.provider.DeviceConfigContract.ConfigStatus;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purge instance when a device config is older than the given minimum amount of time.
 */
public class DeprecatedDeviceConfigEvaluator implements PurgeEvaluator {

  /**
   * Zero puts the cutoff at the current time, so every DEPRECATED config created before now
   * qualifies.
   */
  private static final long DEFAULT_MINIMUM_AGE = 0L; //always to be deleted

  private static final Logger LOG = LoggerFactory.getLogger(DeprecatedDeviceConfigEvaluator.class);

  private final Context mCtx;

  private final long mMinAgeSeconds;

  /**
   * Only the remote id is read, because the returned URIs are built from it.
   */
  private final String[] PROJECTION = {
      DeviceConfigContract.ConfigColumns.REMOTE_ID,
  };

  public static final String PARAM_MIN_AGE_SECONDS = "minAgeSeconds";

  /**
   * The default constructor also acting as a neutral rule (all active retained)
   *
   * @param ctx (not null) the context for all persistence (settings, db) stuff
   */
  private DeprecatedDeviceConfigEvaluator(Context ctx) {
    this(ctx, DEFAULT_MINIMUM_AGE);
  }

  /**
   * Instantiate a minimum age of hazy data evaluator. Try to get the parameter given and parse
   * it into a long. If failed, used default value.
   *
   * @param ctx (not null) needed for querying
   * @param parameters the parameters to extract the minimum age from (this is used to be able to use
   *   current time separation...)
   */
  public static PurgeEvaluator instantiate(Context ctx, Map<String, String> parameters) {
    if (ctx == null) {
      throw new IllegalArgumentException("Must provide a context to be able to get resources");
    }

    DeprecatedDeviceConfigEvaluator instance = new DeprecatedDeviceConfigEvaluator(ctx);

    // A null map keeps the default without logging. A missing key keeps the default and logs a
    // warning. An unparsable value is logged and also keeps the default. A negative value puts the
    // cutoff in the future.
    if (parameters != null) {
      if (parameters.containsKey(PARAM_MIN_AGE_SECONDS)) {
        String content = parameters.get(PARAM_MIN_AGE_SECONDS);
        try {
          long minAgeSeconds = Long.parseLong(content);
          instance = new DeprecatedDeviceConfigEvaluator(ctx, minAgeSeconds);
        } catch (NumberFormatException e) {
          LOG.error("Couldn't understand minAgeSeconds parameter (must be Long): " + content);
        }
      } else {
        LOG.warn("No correct parameter given using default min age ({} s)", instance.mMinAgeSeconds);
      }
    }
    return instance;
  }

  @Override
  public String[] evaluate(StringBuilder logger) {
    Time now = new Time();
    long currentTimeOfDeletion = Clock.now();
    // Seconds are converted to milliseconds. For example, 86400 gives a cutoff 86 400 000 ms
    // before Clock.now(). Values above Long.MAX_VALUE / 1000 overflow.
    now.set(currentTimeOfDeletion - mMinAgeSeconds * 1000);

    // Both sides of the comparison go through strftime('%s'), so it is done in whole epoch
    // seconds.
    String timeString = now.format3339(false);
    // strftime returns seconds when asked like this; added should be negative for older data to fit
    // the given time value
    String selection = "(strftime('%s'," + DeviceConfigContract.ConfigColumns.CREATED + ") - strftime('%s',?))<0"
        + " AND " + DeviceConfigContract.ConfigColumns.STATUS + " == ?";

    ConfigStatus status = ConfigStatus.DEPRECATED;
    String[] selectionArgs = new String[] {timeString, status.toString()};

    // A CREATED value that strftime cannot parse yields NULL, and such rows never match.
    Cursor cursor = mCtx.getContentResolver().query(DeviceConfigContract.ConfigTable.CONFIG_URI, PROJECTION,
        selection, selectionArgs, null);

    int nrResults = cursor.getCount();

    int remoteIdColIndex = cursor.getColumnIndex(DeviceConfigContract.ConfigColumns.REMOTE_ID);
    LOG.debug("Got {} deprecated configs older than {}", nrResults, timeString);
    String[] uris = new String[nrResults];
    int index = 0;
    // Each match becomes CONFIG_URI/<remoteId>; the hygiene job deletes these URIs one at a time.
    while (cursor.moveToNext()) {
      String remoteId = cursor.getString(remoteIdColIndex);
      uris[index++] =
          DeviceConfigContract.ConfigTable.CONFIG_URI.buildUpon().appendPath(remoteId).build().toString();
    }

    cursor.close();
    // Nothing is appended when no config qualifies.
    if (nrResults > 0) {
      String deletionDescription =
          mCtx.getResources().getQuantityString(R.plurals.purge_deprecated_config_description, nrResults, nrResults);

      logger.append(deletionDescription);
      logger.append("\n");
    }

    return uris;
  }

  private DeprecatedDeviceConfigEvaluator(Context ctx, long minAgeSeconds) {
    this.mCtx = ctx.getApplicationContext();
    this.mMinAgeSeconds = minAgeSeconds;
  }
}

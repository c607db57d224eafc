package at.ac.valvorix.commons.purge;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.gui.TimeFormatter;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.herzmobil2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purge instance when a data point is older than the given minimum amount of time.
 *
 *
 */
public class ObservationMinimumAgeEvaluator implements PurgeEvaluator {

  /**
   * One year of 365 days in seconds: 365 × 86 400 = 31 536 000.
   */
  private static final long DEFAULT_MINIMUM_AGE = 31536000L;

  private static final Logger LOG = LoggerFactory.getLogger(ObservationMinimumAgeEvaluator.class);

  private final Context mCtx;

  private final long minAgeSeconds;

  public String toString() {
    return "MinimumAgeEvaluator [minAgeSeconds=" + this.minAgeSeconds + "]";
  }

  private final TimeFormatter mDateTimeFormatter;

  private final String[] PROJECTION = {
      ObservationContract.MeasurementEntry._ID,
      ObservationContract.MeasurementEntry.TIME, };

  public static final String PARAM_MIN_AGE_SECONDS = "minAgeSeconds";

  DateFormat df = SimpleDateFormat.getDateTimeInstance();

  /**
   * The constructor using the default minimum age
   *
   * @param ctx (not null) the context for all persistence (settings, db) stuff
   */
  private ObservationMinimumAgeEvaluator(Context ctx) {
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

    ObservationMinimumAgeEvaluator instance = new ObservationMinimumAgeEvaluator(ctx);

    // A null map or a missing key keeps the one-year default. An unparsable value is logged and
    // also keeps it.
    if (parameters != null) {
      if (parameters.containsKey(PARAM_MIN_AGE_SECONDS)) {
        String content = parameters.get(PARAM_MIN_AGE_SECONDS);
        try {
          long minAgeSeconds = Long.parseLong(content);
          instance = new ObservationMinimumAgeEvaluator(ctx, minAgeSeconds);
        } catch (NumberFormatException e) {
          LOG.error("Couldn't understand minAgeSeconds parameter (must be Long): " + content);
        }
      } else {
        LOG.debug("No correct parameter given using default min age");
      }
    } else {
      LOG.debug("No parameters given using default min age");
    }
    return instance;
  }

  @Override
  public String[] evaluate(StringBuilder logger) {

    Time t = new Time();
    // With the default age, the cutoff is Clock.now() minus 31 536 000 000 ms.
    t.set(Clock.now() - (this.minAgeSeconds * 1000));
    String timeString = t.format3339(false);
    LOG.debug("TimeString: " + timeString);
    LOG.debug("Formatted: " + timeString);

    // strftime returns seconds when asked like this; the difference should be negative
    String selection = "(strftime('%s'," + ObservationContract.MeasurementEntry.TIME + ") - strftime('%s',?))<0";

    // Rows whose TIME strftime cannot parse yield NULL and are never selected.
    String[] selectionArgs = new String[] {timeString};

    Cursor cursor = mCtx.getContentResolver().query(ObservationContract.MeasurementEntry.CONTENT_URI, PROJECTION,
        selection, selectionArgs, null);

    int nrResults = cursor.getCount();

    int nrColIndex = cursor.getColumnIndex(ObservationContract.MeasurementEntry._ID);
    LOG.debug("Got aged msmst: " + nrResults);
    // One URI per row, in the form CONTENT_URI/<_id>.
    String uris[] = new String[nrResults];
    int index = 0;
    while (cursor.moveToNext()) {
      String nr = cursor.getString(nrColIndex);

      uris[index++] =
          ObservationContract.MeasurementEntry.CONTENT_URI.buildUpon().appendPath(nr).build().toString();
    }

    cursor.close();

    // nrResults is passed twice: once to choose the plural form and once as a format argument,
    // followed by the formatted cutoff.
    if (nrResults > 0) {
      String deletionDescription =
          this.mCtx.getResources().getQuantityString(R.plurals.purge_msmt_min_age_description, nrResults, nrResults, this.mDateTimeFormatter.formatTimestamp(timeString));

      logger.append(deletionDescription);
      logger.append("\n");
    }

    return uris;
  }

  private ObservationMinimumAgeEvaluator(Context ctx, long age) {
    this.minAgeSeconds = age;
    this.mCtx = ctx.getApplicationContext();
    this.mDateTimeFormatter = TimeFormatter.getInstance();
  }
}

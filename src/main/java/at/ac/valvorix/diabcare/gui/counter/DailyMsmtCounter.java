/*
 * Counts the measurement rows whose date_time starts with today's local date and writes a
 * localized summary into a TextView. When the configuration hides discarded measurements, rows
 * marked DISCARD are left out of the count. If the date string is not made only of digits and
 * hyphens, the TextView is hidden and no query runs.
 */
package at.ac.valvorix.diabcare.gui.counter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.herzmobil2.R;
import app.sync.model.SyncContract;

import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the number of measurements recorded today.
 */
public class DailyMsmtCounter implements MsmtCounter {
	public DailyMsmtCounter(final Context context) {
		this.context = context;
	}

	private final Context context;
	private static final Logger log = LoggerFactory.getLogger(DailyMsmtCounter.class);

	public void showCount(final TextView tv) {

		// A COUNT aggregate returns a single row, whose first column holds the total.
		final String[] projection = new String[] { "COUNT(date_time)" };
		final String date = todayDate();
		log.debug("Counting the msmts provided on " + date);

		// The date is pasted into the SQL text rather than bound, so it is only used when it holds
		// nothing but digits and hyphens.
		if (isValidDate(date)) {
			final StringBuilder selection = new StringBuilder();
			String[] selectionArgs = null;
			// The trailing %% gives a LIKE prefix match, e.g. date_time like '2024-03-05%' for a
			// date of 2024-03-05.
			selection.append(String.format(Locale.US, "date_time like '%s%%' ", date));

			// The DISCARD name goes in as a bound argument for the ?, not as literal SQL text.
			if (ApplicationConfigPreferences.isHideDiscardedMeasurements()) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append("valid != ?");
				selectionArgs = new String[] { SyncContract.ReviewAction.DISCARD.name() };
			}

			final Cursor c = context.getContentResolver().query(ObservationContract.MeasurementEntry.CONTENT_URI, projection,
					selection.toString(), selectionArgs, null);

			int msmtCount = 0;
			// When there is no first row, msmtCount stays 0 and the no-measurement text is shown.
			if (c.moveToFirst()) {
				msmtCount = c.getInt(0);
			} else {
				log.error("Couldn't get the count of msmts for toady: " + todayDate());
			}
			c.close();
			// Zero uses its own string; otherwise the plural resource is picked and formatted with
			// the count, e.g. 3 selects the form for 3 and inserts 3.
			final String marqueeText = msmtCount != 0
					? context.getResources().getQuantityString(R.plurals.main_marquee_info_daily_msmt_summary,
							msmtCount, msmtCount)
					: context.getString(R.string.main_marquee_info_daily_msmt_summary_no_msmt);

			tv.setText(marqueeText);
		} else {
			log.warn(String.format("Got an invalid date %s while trying to count the msmts for today", date));
			tv.setVisibility(View.GONE);
		}

	}

	private boolean isValidDate(final String date) {
		return Pattern.compile("[\\d-]*").matcher(date).matches();
	}

	/**
	 * format3339(true) gives a date-only RFC 3339 string such as 2024-03-05, in the device's local
	 * time zone.
	 */
	private String todayDate() {
		Time now = new Time();
		now.setToNow();
		return now.format3339(true);
	}

}

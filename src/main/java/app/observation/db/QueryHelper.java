/*
 * Builds pieces of measurement queries. One helper makes an SQL IN clause with a given number of
 * bind placeholders. The other drops from a list the measurement types already stored for a given
 * day, found by querying the measurement content provider on the date prefix of date_time.
 */
package app.observation.db;

import android.database.Cursor;

import app.bradatec.config.AppContext;

import at.ac.valvorix.diabcare.persistence.ObservationContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for building measurement queries.
 */
public class QueryHelper {
    private static final Logger logger =
            LoggerFactory.getLogger(QueryHelper.class);
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd");

    /**
     * For length 3 the loop appends two ",?" after the first "?", giving " IN (?,?,?)"; the caller
     * must supply exactly that many selection arguments. The builder capacity of length*2+7 covers
     * the 2*length+5 characters produced.
     */
    public static String createPlaceholders(int length) {

        if (length < 1) {
            throw new IllegalArgumentException("Must provide a number of " +
                    "placeholders to create in clause");
        }

        final StringBuilder placeholderCreator =
                new StringBuilder((length * 2) + 7);
        placeholderCreator.append(" IN (");

        placeholderCreator.append("?");

        for (int i = 1; i < length; i++) {
            placeholderCreator.append(",?");
        }

        placeholderCreator.append(")");

        return placeholderCreator.toString();
    }

    /**
     * Removes values, for which got received today already
     *
     * @param vals a list of values
     * @param today a calendar, set to today to filter with
     * @return a subset of vals, which might be stripped of values
     */
    public static List<String> excludeRecordedTypes(List<String> vals,
                                                    Calendar today) {
        // Works on a copy so the caller's list is left as it is; a null list yields an empty list
        // and skips the query.
        List<String> res = vals == null ? new ArrayList<String>() : new ArrayList<>(vals);
        if (vals != null) {
            // The pattern is the day formatted as yyyy-MM-dd followed by %, so it only matches
            // rows whose date_time text starts with that same format.
            Cursor c = AppContext.getContext().getContentResolver().query(
                    ObservationContract.MeasurementEntry.CONTENT_URI,
                    new String[]{"msmt_type"},
                    "date_time like ?",
                    new String[]{dateFormat.format(today.getTime())+ "%"},
                    null);

            while (c.moveToNext()) {
                // remove(Object) drops one occurrence per returned row, so with vals [a, b, a] and
                // one stored row of type a the result is [b, a].
                res.remove(c.getString(0));
            }

            c.close();
        }
        return res;
    }

}

/*
 * Decides whether an observation profile's precondition holds for a measurement by turning the
 * condition into an SQLite select statement and running it. buildQuery rewrites each ${name}
 * variable to a bare column name and checks the text with isSafeQuery. It then fills the rawQuery
 * and queryArgs fields, which evaluate reads straight afterwards, so on one instance the two steps
 * must run in that order. Variable values are taken from the measurement and bound as arguments of
 * an inner select. evaluate reads the first column of the first row as the verdict and falls back
 * to the caller's default on any gap or error.
 */
package at.ac.valvorix.commons.bradatec.observationprofile.precondition;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.measurement.Measurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the preCondition of an observation profile against a measurement
 * <p>
 * returns the given default value if no precondition is available
 */
public class PreConditionEvaluator {
    private static final Logger logger = LoggerFactory.getLogger(PreConditionEvaluator.class);
    /**
     * Matches ${...} tokens whose name has one or more letters, digits, underscores, dots or
     * hyphens, for example ${GLUCOSE.BeforeMeal}.
     */
    private static final Pattern variablePattern = Pattern.compile("(\\$\\{[\\d\\w.-]+\\})");
    private final ExecutorDatabaseHelper dbHelper;
    /**
     * Set by buildQuery: both null means there is nothing to evaluate, while an empty array means
     * the condition has no variables.
     */
    private String[] queryArgs;
    private String rawQuery;

    private PreConditionEvaluator(Context ctx) {
        this.dbHelper = new ExecutorDatabaseHelper(ctx);
    }

    /**
     * Strips the leading two characters and the trailing one, so ${A.b} becomes A.b; callers pass
     * only matches of variablePattern, which are at least four characters long.
     */
    private static String extractVariableName(String elExpr) {
        elExpr = elExpr.substring(2);
        return elExpr.substring(0, elExpr.length() - 1);
    }

    public static PreConditionEvaluator create(Context ctx) {
        return new PreConditionEvaluator(ctx);
    }

    /**
     * @param currentMsmt        the new data
     * @param defaultVal         the default value that should be used if reading the condition fails
     * @return if the given observationProfile preCondition is ok with the data or if there is no condition given return defaultVal
     */
    public boolean evaluate(ObservationProfileElement observationProfile, Measurement currentMsmt, boolean defaultVal) {
        // The default is returned when there is no condition, the condition is rejected, the
        // measurement is missing, SQLite throws, or the query yields no row.
        boolean result = defaultVal;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            buildQuery(observationProfile.getPreCondition(), currentMsmt);

            // buildQuery leaves both fields null for an empty or rejected condition, so the
            // database is never opened in those cases.
            if ((rawQuery == null) || (queryArgs == null)) {
                logger.debug("No pre condition to evaluate");
                return result;
            }

            logger.trace("Raw query string: " + rawQuery);
            logger.trace("Query Args: " + Arrays.asList(queryArgs));

            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(rawQuery, queryArgs);
            // The condition counts as met only if the first column of the first row is the integer
            // 1; any other value gives false rather than the default.
            if (c.moveToNext()) {
                logger.debug("PreCondition eval: " + c.getInt(0));
                return (c.getInt(0) == 1);
            } else {
                logger.warn("Eval was not possible - SQL issue - ignoring condition");
            }
        } catch (SQLException sqle) {
            logger.warn("Couldn't evaluate expression: " + sqle);
        } catch (IllegalArgumentException iae) {
            // Raised by buildQuery when a condition exists but the measurement is null.
            logger.warn("Not all parameters for the preCondition are available - ignoring: " + iae);
        } finally {
            // Runs on every path, including the early returns inside the try, so the cursor and
            // database reference are always given back.
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.releaseReference();
            }
        }

        return result;
    }

    private void buildQuery(String origRawQuery, Measurement currentMsmt) {
        logger.debug(".createQueryString for preCondition: " + origRawQuery);
        // the evaluator is reused per element: never keep the previous element's query
        this.rawQuery = null;
        this.queryArgs = null;

        if (TextUtils.isEmpty(origRawQuery)) {
            logger.debug("No precondition given");
            return;
        }

        if (!isSafeQuery(origRawQuery)) {
            logger.error("Got an unsafe precondition - won't evaluate: " + origRawQuery);
            return;
        }

        // Checked only after the empty and rejected cases, so a null measurement matters only when
        // there is a condition to run.
        if (currentMsmt == null) {
            throw new IllegalArgumentException("No measurement given when evaluating a pre condition " + origRawQuery);
        }

        StringBuilder sel = new StringBuilder("select ");

        Matcher m = variablePattern.matcher(origRawQuery);

        // replace all variables by their plain name
        // ${GLUCOSE.BeforeMeal} -> GLUCOSE.BeforeMeal
        Set<String> obsCodes = new HashSet<String>();
        // Each match is replaced everywhere in the text at once, and the set collapses duplicates,
        // so each variable gets a single column.
        while (m.find()) {
            String toReplace = extractVariableName(m.group());
            logger.debug("Found EL var: " + toReplace);
            origRawQuery = origRawQuery.replace(m.group(), toReplace);
            logger.debug("preCon:" + origRawQuery);
            obsCodes.add(toReplace);
        }

        sel.append(origRawQuery);

        logger.debug("appending variable values to raw query");
        // For the condition ${GLUCOSE.BeforeMeal} > 100 with value 120, this builds select
        // GLUCOSE.BeforeMeal > 100 from (select ? as GLUCOSE.BeforeMeal) with arguments [120].
        if (!obsCodes.isEmpty()) {
            sel.append(" from (");
            sel.append("select ");
            List<String> mappings = new ArrayList<String>(obsCodes.size());
            // Placeholders and arguments are appended in the same set iteration order, so the n-th
            // ? binds the n-th value; a missing value becomes a literal NULL and adds no argument.
            for (String obsCode : obsCodes) {
                String value = currentMsmt.getValue(obsCode);
                String condVal;
                if (value == null) {
                    condVal = "NULL as ";
                } else {
                    mappings.add(value);
                    condVal = "? as ";
                }
                sel.append(condVal);
                sel.append(obsCode);
                sel.append(",");
            }

            // The comma after the last column is always the last one appended, and it becomes the
            // parenthesis that closes the inner select.
            int lastCommaPos = sel.lastIndexOf(",");
            sel.replace(lastCommaPos, lastCommaPos + 1, ")");

            queryArgs = mappings.toArray(new String[mappings.size()]);
        } else {
            // Without variables the condition runs as a plain select with no arguments.
            queryArgs = new String[0];
        }

        rawQuery = sel.toString();
    }

    /**
     * Basic check to discard unwanted queries - not perfect but better than nothing
     */
    private boolean isSafeQuery(String rawQuery) {
        // Locale.US keeps the lower-casing independent of the device language.
        String testQ = rawQuery.toLowerCase(Locale.US);

        // all updates for drop table or drop db are denied
        boolean tableC = !testQ.contains("drop") || (!testQ.contains("table") && !testQ.contains("database"));

        // all updates, delete and insert with where are denied
        tableC = tableC && !(testQ.contains("where") && (testQ.contains("update") || testQ.contains("delete") || testQ.contains("insert")));

        // Example: drop table x is rejected by the first rule, and update t set a=1 where b=2 by
        // the second; the words are matched as substrings anywhere in the text.
        return tableC;
    }

    /**
     * Opens ExecutorDatabase.db at version 1 without creating tables; onCreate and onUpgrade only
     * log, because evaluate uses the connection just to compute select expressions.
     */
    private final static class ExecutorDatabaseHelper extends SQLiteOpenHelper {
        private ExecutorDatabaseHelper(Context context) {
            super(context, "ExecutorDatabase.db", null, 1);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            logger.debug(".onCreate");
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // ignore
            logger.debug("onUpgrade");
        }
    }
}

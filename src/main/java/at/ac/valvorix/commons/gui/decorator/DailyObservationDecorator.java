/*
 * Shows or hides parts of a form depending on which measurement types already have valid entries
 * for today. The constructor queries the measurement content provider once, counts today's
 * non-discarded rows per type, and keeps those counts for later. decorate() then goes through the
 * rules, finds each rule's tagged view in the container and sets the target view VISIBLE or GONE.
 * allDecorated() reports whether the tally kept during decorate() equals the number of rules.
 */
package at.ac.valvorix.commons.gui.decorator;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.sntp.Clock;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.sync.model.SyncContract.ReviewAction;

import at.ac.valvorix.diabcare.persistence.ObservationContract;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyObservationDecorator implements Decorator {
    private static final Logger logger = LoggerFactory.getLogger(DailyObservationDecorator.class);
    /**
     * Taken from the application context rather than from the container, so the query does not
     * depend on an activity.
     */
    private final ContentResolver resolver;
    /**
     * Maps msmt_type to the number of today's rows, filled once in the constructor. Only whether a
     * key is present matters later; the counts themselves are only logged.
     */
    private final Map<String, Integer> entryCounts;
    private final ViewGroup container;
    /**
     * Rules in the order they were passed; decorate() handles them in this order.
     */
    private final ObservationRule rules[];
    /**
     * Net tally from decorate(): plus one for each rule that was observed or has no tagged view,
     * minus one for each tagged rule that was not observed.
     */
    private int decoratedCount;

    public DailyObservationDecorator(ViewGroup container, ObservationRule... rules) {
        resolver = AppContext.getContext().getContentResolver();
        entryCounts = new HashMap<>();

        logger.debug("Creating DailyObservationDecorator for entries: " + rules.length);

        // Selects rows whose date_time starts with today's date and whose valid column is not the
        // DISCARD action name, so discarded entries never make a view visible.
        Cursor cursor = resolver.query(ObservationContract.MeasurementEntry.CONTENT_URI, new String[] { "msmt_type" },
                "date_time LIKE ? AND valid != ?",
                new String[] { todayPrefix() + "%", ReviewAction.DISCARD.name() }, null);

        // Must run before close(); counting reads the cursor from its current position to the end.
        countEntries(cursor);

        logger.debug("Got: " + cursor.getCount() + " entries for today");

        cursor.close();

        this.rules = rules;
        this.container = container;

        decoratedCount = 0;

    }

    /**
     * Walks the cursor to the end and increments the count for each row's msmt_type. For example,
     * the type rows A, A, B give {A=2, B=1}.
     */
    private void countEntries(Cursor cursor) {
        while (cursor.moveToNext()) {
            String measType = cursor.getString(cursor.getColumnIndex("msmt_type"));

            if (entryCounts.containsKey(measType)) {
                entryCounts.put(measType, entryCounts.get(measType) + 1);
            } else {
                entryCounts.put(measType, 1);
            }
        }
    }

    /**
     * format3339(true) formats the time as a date-only RFC 3339 string (year-month-day), so adding
     * "%" in the query matches any time on that day. The day is based on Clock.now() and the Time
     * object's default timezone.
     */
    private String todayPrefix() {
        Time time = new Time();
        time.set(Clock.now());
        return time.format3339(true);
    }

    /**
     * True only when every rule either was observed or had no tagged view. For example, with three
     * rules, two observed and one unobserved, the tally is 2 - 1 = 1, which is not 3, so the
     * result is false.
     */
    public boolean allDecorated() {
        logger.debug("{} of {} decorated", decoratedCount, rules.length);
        return decoratedCount == rules.length;
    }

    /**
     * Looks up viewId from view via GuiUtil.findViewInParents. The lookup is skipped when view is
     * null, and a ClassCastException is logged and treated as not found. Returns whether type is a
     * key in entryCounts. That result does not depend on whether the target view was found, so a
     * rule still counts as observed even when only the warning is logged.
     */
    private boolean applyVisibility(View view, final String type, final int viewId) {
        View walker = null;

        if (view != null) {
            try {
                walker = GuiUtil.findViewInParents(view, viewId);
            } catch (ClassCastException e) {
                logger.error("Couldn't find viewId in view group: " + e);
            }
        }

        logger.trace("Found view to enable/disable: " + walker + " for " + type);

        boolean observed = entryCounts.containsKey(type);

        if (walker != null) {

            if (observed) {
                walker.setVisibility(View.VISIBLE);
            } else {
                walker.setVisibility(View.GONE);
            }
        } else {
            logger.warn(
                    String.format("Couldn't find the view %s for daily observation decorator on key %s", viewId, type));
        }

        return observed;
    }

    public void decorate() {
        logger.debug("Decorate");

        for (ObservationRule rule : rules) {

            logger.debug("Decorate: " + rule);

            // Looks up the rule's tag within the container; a missing tag counts as done, not as a
            // failure.
            final View view = container.findViewWithTag(rule.tag);

            if (view != null) {
                // Resolves the rule's id name to a numeric resource id in the container's package;
                // getIdentifier returns 0 when the name is unknown.
                int viewId = view.getContext().getResources().getIdentifier(rule.viewIdName, "id",
                        container.getContext().getPackageName());

                boolean observed = applyVisibility(view, rule.observedTypes, viewId);

                if (observed) {
                    decoratedCount++;
                } else {
                    decoratedCount--;
                }
            } else {
                decoratedCount++; // nothing to be added, should not impact all decorated
            }
        }
        logger.debug("Decoration done");
    }

    /**
     * Links a container tag, the id name of the view to show or hide, and the measurement type key
     * that must have entries today. observedTypes is compared as one whole key.
     */
    public static class ObservationRule {
        private final String observedTypes;
        private final String tag;
        private final String viewIdName;

        public ObservationRule(String tag, String viewIdName, String observedTypes) {
            this.observedTypes = observedTypes;
            this.tag = tag;
            this.viewIdName = viewIdName;
        }

        @Override
        public String toString() {
            // Gives the detailed text only in debuggable builds; otherwise it falls back to
            // Object.toString().
            return BuildInfo.debuggable
                    ? String.format(Locale.US,
                            "Enable/Disable '%s' within viewgroup w/ tag '%s', depending on observation of types: '%s'",
                            viewIdName, tag, observedTypes)
                    : super.toString();
        }

        /**
         * Uses the tag itself as the observed type key, so the tag must equal the msmt_type value.
         */
        public ObservationRule(String tag, String viewIdName) {
            this(tag, viewIdName, tag);
        }

    }
}

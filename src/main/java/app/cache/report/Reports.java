/*
 * Report constants: ReportColumns inherits _ID and _COUNT from BaseColumns, and ReportStatus lists
 * six report states.
 */
package app.cache.report;

import android.provider.BaseColumns;

public class Reports {

    public static interface ReportColumns extends BaseColumns {
    }

    public static class ReportColumnsImpl implements ReportColumns {

    }

    public static enum ReportStatus {
        NEW,
        PROCESSING,
        DOWNLOADED,
        VIEWED,
        CONFIRMED,
        IGNORED;
    }

}

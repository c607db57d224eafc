/*
 * Groups table column contracts, status and action enums, and a projection map for observation
 * queries. SyncStatus gives each status an icon, loaded once per status from the app resources and
 * then cached. ObservationProjection builds its column map once, in a static initializer.
 */
package app.sync.model;

import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.util.LruCache;

import app.bradatec.config.AppContext;
import app.resources.DrawableRes;

import java.util.HashMap;
import java.util.Map;

public class SyncContract {
    /**
     * Adds nothing beyond the _ID and _COUNT names inherited from BaseColumns.
     */
    public interface ProfileColumns extends BaseColumns {

    }


    public enum SyncStatus {
        NEW,
        UPLOADING,
        ACCEPTED,
        OK,
        FAIL,
        FAIL_CNT_EXCEED;

        /**
         * Sized to the number of statuses, six, so every loaded icon stays cached and is never
         * evicted.
         */
        private static final LruCache<SyncStatus, Drawable> drawableCache = new LruCache<>(SyncStatus.values().length);

        public Drawable getDrawable() {
            Drawable drawable = drawableCache.get(this);

            if (drawable == null) {
                // Each constant has a case. A constant added without one reaches default and
                // throws IllegalArgumentException.
                switch (this) {
                    case NEW:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_new);
                        break;
                    case UPLOADING:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_uploading);
                        break;
                    case ACCEPTED:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_accepted);
                        break;
                    case OK:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_ok);
                        break;
                    case FAIL:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_fail);
                        break;
                    case FAIL_CNT_EXCEED:
                        drawable = AppContext.getContext().getResources().getDrawable(DrawableRes.sync_fail_cnt_exceed);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown sync status: " + this);
                }

                // The same Drawable object is handed out on every later call for this status, so
                // all callers share it.
                drawableCache.put(this, drawable);
            }

            return drawable;
        }
    }

    public enum ReviewAction {
        ACCEPT,
        DISCARD
    }

    public enum SourceType {
        NFC, NFC_EDIT, MANUAL, GENERATED
    }

    public interface SampleColumns extends BaseColumns {
    }

    public static class ObservationProjection {
        /**
         * Built once when the class loads and kept as a mutable HashMap.
         */
        public static final Map<String, String> COLUMN_MAP;

        static {
            COLUMN_MAP = buildColumnMap();
        }

        private static Map<String, String> buildColumnMap() {
            Map<String, String> map = new HashMap<>();
            // Only _id is qualified with the Observation table name, which keeps it unambiguous
            // when the query joins another table that also has an _id column. Every other name
            // maps to itself.
            map.put(ObservationColumns._ID, "Observation._id");
            map.put("key", "key");
            map.put("value", "value");
            map.put("unit", "unit");
            map.put("mode", "mode");
            map.put("msmt_id", "msmt_id");
            map.put("msmt_uuid", "msmt_uuid");
            map.put("ts_store", "ts_store");
            map.put("date_time", "date_time");
            map.put("sync_status", "sync_status");
            map.put("sync_result", "sync_result");
            return map;
        }
    }

    public interface ObservationColumns extends BaseColumns {
    }

    public static class ObservationEntry implements ObservationColumns, BaseColumns {
    }

    public static class SampleEntry implements SampleColumns, BaseColumns {
    }

    public static class MeasurementColumns implements BaseColumns {
    }


}

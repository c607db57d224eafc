/*
 * Holds the status values and column names shared by the device configuration tables and their
 * content provider. Enum names are stored as text in the status columns, so the provider compares
 * rows by each enum's toString result.
 */
package app.device.provider;

import android.content.ContentValues;
import android.provider.BaseColumns;

/**
 * Defines a contract between the device configuration tables of the device db and its content provider.
 */
public class DeviceConfigContract {

    /**
     * Status values of a resource
     */
    public enum ResourceStatus {
        NEW,
        PROCESSING,
        DONE,
        FAIL
    }

    public static class StatusValues implements ResourceColumns {

        /**
         * Wraps one status in a single-entry ContentValues keyed on the status column, storing the
         * enum name, for example PROCESSING.
         */
        private static ContentValues createStatusValues(ResourceStatus status) {
            ContentValues statusValues = new ContentValues();
            statusValues.put("status", status.toString());

            return statusValues;
        }

        private static final ContentValues processingValues = createStatusValues(ResourceStatus.PROCESSING);

        private static final ContentValues doneValues = createStatusValues(ResourceStatus.DONE);

        private static final ContentValues failValues = createStatusValues(ResourceStatus.FAIL);


    }

    /**
     * The provider writes NEW on every config insert; when a config is updated to DOWNLOADED,
     * every other config that is not NEW is set to DEPRECATED.
     */
    public enum ConfigStatus {
        NEW,

        DOWNLOADED,

        APPLIED,

        CONFIRMED,

        /**
         * a more recent config has been downloaded
         */
        DEPRECATED
    }

    public interface ServiceColumns extends BaseColumns {
    }


    public static class ServiceTable implements ServiceColumns {

    }

    /**
     * These names match the columns that the database helper creates for the config table.
     */
    public interface ConfigColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String CREATED = "created";
        String STATUS = "status";
    }

    public static class ConfigTable implements ConfigColumns {

    }

    public interface ResourceColumns extends BaseColumns {
    }
}

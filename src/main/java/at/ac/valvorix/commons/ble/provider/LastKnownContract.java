package at.ac.valvorix.commons.ble.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract definitions for the {@link LastKnownProvider}.
 */
public interface LastKnownContract
{

// CONSTANTS
    /** NOTE: the Authority string here must match the provider authority string! */
    public static final Uri CONTENT_URI = Uri.parse(
        "content://at.ac.valvorix.herzmobil2.ble.provider.LastKnownProvider/");
    /** This is our kept table */
    public static final String DB_TABLE = "LastKnown";



// NESTED    
    /**
     * Interface for holding the database fields, also useful for the URI.
     */
    interface LastKnownColumns extends BaseColumns
    {
        /** Column holding the serial of the device */
        public static final String DEVICE_ID = "BGM_SERIAL";
        /** Column holding the last known reading sequence numbers */
        public static final String SEQUENCE_NUMBER = "SEQUENCE_NUMBER";
        /** Column holding the date of the last noted reading for the device */
        public static final String LAST_MEASUREMENT_TIME = "MDC_ATTR_TIME_ABS";
        /** Column holding device type used for the given measurement */
        public static final String DEVICE_TYPE = "DEVICE";
        
        /** Predefined URI using CONTENT_URI and DB_TABLE */
        public static final Uri LAST_KNOWN_URI = CONTENT_URI.buildUpon().appendPath(DB_TABLE).build();
    }

}

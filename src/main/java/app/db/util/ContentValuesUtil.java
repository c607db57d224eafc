package app.db.util;

import android.content.ContentValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *         Util class to work with ContentValues
 */
public class ContentValuesUtil {

    private final static Logger logger = LoggerFactory.getLogger(ContentValuesUtil.class);

    /**
     * Copies the given value for a key of a deliveredContentValues to another deliveredContentValues
     */
    public static void copyValue(ContentValues contentValues, ContentValues out, String key) {
        if (contentValues == null || out == null || key == null) {
            throw new IllegalArgumentException("Cannot handle NULL contentValues or keys");
        }
        // Values are copied as strings, so a numeric source value arrives in out in its String
        // form; an absent key leaves out unchanged.
        if (contentValues.containsKey(key)) {
            out.put(key, contentValues.getAsString(key));
        }
    }

    /**
     * Copies *all* given values for a list of keys of a deliveredContentValues to another deliveredContentValues
     */
    public static void copyValues(ContentValues contentValues, ContentValues out, String[] keys) {
        // Each key goes through copyValue, so a null key in the array throws there.
        for (String key : keys) {
            copyValue(contentValues, out, key);
        }
    }

    /**
     * If there's a value for that key in the given deliveredContentValues it will be checked if it can be mapped to a value constant of the
     * given Enum. <p>A valid enum value will result in a NOOP, a non parseable value in an appropriate Exception.</p>
     */
    public static void checkEnumValue(ContentValues contentValues, String key, Enum<?> aEnum) {
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException when the stored text
        // names no constant; the returned constant is discarded.
        if (contentValues.containsKey(key)) {
            Enum.valueOf(aEnum.getClass(), contentValues.getAsString(key));
        } else {
            logger.debug("No value stored in the given contentvalues for " + key);
        }
    }


}

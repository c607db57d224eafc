/*
 * Copies one keyed entry from one ContentValues map to another and leaves the target untouched
 * when the source lacks the key.
 */
package at.ac.valvorix.diabcare.provider;

import android.content.ContentValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentValuesUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ContentValuesUtils.class);

    public static void copyValue(ContentValues cvsFrom, ContentValues cvsTo, String key) {
        if(cvsFrom == null || cvsTo == null || key == null){
            throw new IllegalArgumentException("Cannot handle NULL contentValues or keys");
        }

        if(cvsFrom.containsKey(key)){
            // The value is stored in the target as the String from getAsString, even when the
            // source held a number.
            cvsTo.put(key, cvsFrom.getAsString(key));
        }
    }
}

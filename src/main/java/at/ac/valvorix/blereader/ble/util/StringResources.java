/*
 * Looks up a string resource by its name in the app's own package and returns its text, falling
 * back to the given default when there is no context or no match.
 */
package at.ac.valvorix.blereader.ble.util;

import android.content.Context;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Utility to get string res from anywhere
public class StringResources {

    private static final Logger log = LoggerFactory.getLogger(StringResources.class);

    static public CharSequence getStringByName(Context context, String name, String defaultValue) {
        if (context == null) {
            log.warn("getStringByName: No context to retrieve a string by - returning default value");
            return defaultValue;
        }
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so only a positive id is read.
        if (resId > 0) {
            return context.getText(resId);
        } else {
            log.warn(String.format(Locale.US, "getStringByName: No string resource found by name %s - returning default value", name));
        }
        return defaultValue;
    }
}

/*
 * Turns a string of the form language[_COUNTRY] into a Locale by splitting it on underscores.
 */
package at.ac.valvorix.commons.droid.util;

import android.text.TextUtils;

import java.util.Locale;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleParser {
    private static final Logger log = LoggerFactory.getLogger(LocaleParser.class);
    
    /**
     * Null or empty input throws IllegalArgumentException. The first token is the language and the
     * second the country; later tokens are ignored. So "de_AT" gives Locale("de", "AT"), "de"
     * gives Locale("de"), and "de_AT_x" gives Locale("de", "AT").
     */
    public static Locale parse(final String raw) {
        if (TextUtils.isEmpty(raw)) {
            throw new IllegalArgumentException("Must provide a locale string in the form " +
                "language[_COUNTRY]");
        }

        // StringTokenizer skips empty tokens, so a leading underscore is dropped: "_AT" yields
        // only the token "AT", which becomes the language.
        final StringTokenizer st = new StringTokenizer(raw, "_");
        String myLanguage = null;
        String myCountry = null;
        if (st.hasMoreTokens()) {
        	myLanguage = (String)st.nextElement();
        }
        if (st.hasMoreTokens()) {
        	myCountry = (String)st.nextElement();
        }
        Locale ret;
        if (!TextUtils.isEmpty(myLanguage) && !TextUtils.isEmpty(myCountry)) {
            ret = new Locale(myLanguage, myCountry);
        } else {
        	ret = new Locale(myLanguage);
        }
        return ret;
    }
}

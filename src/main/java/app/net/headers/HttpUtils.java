package app.net.headers;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    private static final String APP_OCTET_STREAM = "application/octet-stream";


    /**
     * Extract the mime type from a URL String.
     *
     * @param pUrl
     *            A URL String.
     * @return The mime type.
     */
    public static String mimeTypeFromUrl(final String pUrl) {
        LOG.debug("Mime type for url:" + pUrl);
        // The octet-stream fallback is used when the extension is missing or the map has no
        // mime type for it; otherwise the map lookup result is returned as is.
        String extension = MimeTypeMap.getFileExtensionFromUrl(pUrl);
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        return mimeType != null ? mimeType : APP_OCTET_STREAM;
    }


    /**
     * Returns the given url ensuring it has a forward slash trailing character. Will return null if pUrl is null
     *
     * @param pUrl the url to append a "/" to
     *
     * @return url with forward slash suffix
     */
    public static String withTrailingSlash(final String pUrl) {
        if (pUrl!=null) {
            return pUrl.endsWith("/") ? pUrl : pUrl + "/";
        }
        else {
            return null;
        }
    }


    public static final class DefaultHeaders {

        /**
         * Arrays.asList returns a fixed-size list, so add or remove on it throws
         * UnsupportedOperationException.
         */
        public static final Collection<Header> DEFAULT_HEADERS = Arrays.asList(JsonAcceptHeader.ACCEPT_JSON);

        /**
         * Each call returns a new mutable list and reads the default locale at that moment. The
         * list holds only Accept-Language, not the JSON Accept header.
         */
        public static Collection<Header> createDefaults() {
            Collection<Header> headers = new ArrayList<Header>();
            headers.add(createAcceptLanguage());
            return headers;
        }

        private static Header createAcceptLanguage() {
            // This builds tags like "en-US", or just "en" when the locale has no country.
            StringBuilder b = new StringBuilder(Locale.getDefault().getLanguage());
            String country = Locale.getDefault().getCountry();
            if (country!=null && country.length()>0) {
                b.append("-").append(country);
            }
            String lang = b.toString();
            LOG.debug("Setting Accept-Language to " + lang);
            return new Header("Accept-Language",lang);
        }

        public static final class JsonAcceptHeader {
            public static final Header ACCEPT_JSON = new Header("Accept","application/json");
        }

        /**
         * An immutable name/value pair that accepts any values, including null.
         */
        public static final class Header {

            private final String name;
            private final String value;

            public Header(final String pName, final String pValue) {
                name = pName;
                value = pValue;
            }

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }
        }
    }

}

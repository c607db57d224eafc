package app.observation.db;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UriMatcher that additionally matches the bare authority URI (content://authority/).
 */
public class AuthorityUriMatcher extends UriMatcher {
    private final static Logger log = LoggerFactory.getLogger(AuthorityUriMatcher.class);

    private final Uri authorityUri;

    public AuthorityUriMatcher(String authority) {
        super(UriMatcher.NO_MATCH);

        // Built with a trailing slash, so it only equals incoming URIs normalised the same way
        // below.
        String uriString = ContentResolver.SCHEME_CONTENT + "://" + authority + "/";
        authorityUri = Uri.parse(uriString);
    }

    @Override
    public int match(Uri uri) {
        log.trace("match: " + uri + ", authority: " + authorityUri);

        // the bare authority URI gets its own code
        if (authorityUri.equals(uri.buildUpon()
                .appendPath("")
                .build())) {

            // Reserved code, distinct from NO_MATCH (-1) and from every code the provider
            // registers.
            return -10;
        }

        return super.match(uri);
    }
}

package at.ac.valvorix.diabcare.authenticator.policy;

import android.os.Bundle;

import app.admin.ProtectionCallback;
import app.admin.ProtectionListener;

import java.util.Locale;
import java.util.regex.Pattern;

public class BackendProtectionPolicy implements ProtectionCallback {

    private static final org.slf4j.Logger log
            = org.slf4j.LoggerFactory.getLogger(BackendProtectionPolicy.class);

    //valid backend identifier patterns to disable the mandatory nfc policy
    private final Pattern[] patterns = {
            Pattern.compile("(.*)diabmemory(.*)"),
            Pattern.compile("(.*)vaebpoc(.*)"),
            Pattern.compile("(.*)mycor(.*)"),
            Pattern.compile("(.*)gd-bhd(.*)"),
            Pattern.compile("(.*)diabcare(.*)")
    };

    //the protection settings to alter depending on backend meta data
    private final ProtectionListener settings;

    public BackendProtectionPolicy(final ProtectionListener settings) {
        this.settings = settings;
    }


    /**
     * Checks the valid backends and dis- or enables the mandatory nfc
     * protection based on the match of the backend url with a known pattern.
     */
    @Override
    public void onResult(Bundle metaData) {

        //no backend can be identified
        if (metaData == null || metaData.isEmpty()) {
            // With no meta data, or with meta data lacking BACKEND_URI, the protection settings
            // are left unchanged.
            log.debug("No meta data provided for policy detection");
        } else if (metaData.containsKey("BACKEND_URI")) {

            // Lowercased before matching, and all patterns are lower case. Example:
            // "Api.DiabCare.X" becomes "api.diabcare.x" and matches.
            final String backend = metaData.getString("BACKEND_URI").toLowerCase(Locale.getDefault());
            log.debug("Got backend system uri: " + backend);

            boolean matched = false;
            for (Pattern pattern : patterns) {

                log.debug("Trying to match pattern " + pattern + " to " + backend);
                // matches() must cover the whole string, hence the leading and trailing (.*) in
                // each pattern. The first matching pattern ends the loop.
                if (pattern.matcher(backend).matches()) {
                    log.debug("matched - Enabling mandatory nfc id policy");

                    // A URI matching any known backend disables mandatory protection.
                    settings.onDisabled(ProtectionCallback.ProtectionType.ENABLE_MANDATORY_APP_PROTECTION);
                    matched = true;
                    break;
                } else {
                    log.debug("no match");
                }
            }

            // A URI matching none of the patterns enables mandatory protection.
            if (!matched) {
                log.debug("Disabling mandatory nfc id policy");
                settings.onEnabled(ProtectionCallback.ProtectionType.ENABLE_MANDATORY_APP_PROTECTION);
            }

        }
    }
}

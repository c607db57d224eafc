package app.bradatec.config;

import android.content.pm.ApplicationInfo;

/**
 * Provides build values read from the application info
 *
 */
public class BuildInfo {

    public static final boolean debuggable;

    static {
        // Evaluated once at class load, so AppContext.init() must already have run.
        debuggable = (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

}

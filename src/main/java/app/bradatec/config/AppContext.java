/*
 * Holds one process-wide Context set by init. Each init call replaces it, and getContext throws
 * IllegalStateException until init has run.
 */
package app.bradatec.config;

import android.content.Context;

public class AppContext {
    private final Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    private static AppContext instance;

    public static void init(Context context) {
        instance = new AppContext(context);
    }

    public static Context getContext() {
        if (instance == null) {
            throw new IllegalStateException("Global app context has never been initialized");
        }
        return instance.context;
    }
}

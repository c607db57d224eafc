package app.log;

import android.util.Log;

import app.ids.DebugFlags;

/**
 * Util class for writing info logs.
 */
public class LogUtil {

    private static final boolean DEBUG = DebugFlags.ENABLED;


    /**
     * Always logs at info level through android.util.Log, with no filtering here.
     */
    public static void info(String tag, String msg) {

        Log.i(tag, msg);

    }

}

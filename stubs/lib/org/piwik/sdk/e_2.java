/*
 * Stand-in for the Piwik Android SDK's entry point (the SDK is not served), under the obfuscated
 * name PiwikAnalytics calls. It sends nothing: each tracker it makes keeps its hits in memory.
 */
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class e_2 {

    private static e_2 instance;

    private boolean optOut;

    private e_2() {
    }

    /** The one instance. */
    public static synchronized e_2 a(Context context) {
        if (instance == null) {
            instance = new e_2();
        }
        return instance;
    }

    /** Dry run: this stand-in never sends, so every run is dry. */
    public void a(boolean dryRun) {
    }

    /** Opt out: while set, trackers drop the hits they are given. */
    public void b(boolean optOut) {
        this.optOut = optOut;
    }

    /** Whether the user opted out. */
    public boolean e() {
        return optOut;
    }

    /** A new tracker for the tracker URL (".../piwik.php") and site id. */
    public i_2 a(String trackerUrl, int siteId) throws MalformedURLException {
        return new i_2(this, new URL(trackerUrl), siteId);
    }
}

/*
 * Stand-in for the Piwik Android SDK's track helper (the SDK is not served), under the obfuscated
 * names PiwikAnalytics calls: it builds a hit and hands it to a tracker (i_2), which keeps it.
 */
package org.piwik.sdk;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class g_2 {

    /** Starts a hit. */
    public static g_2 b() {
        return new g_2();
    }

    /** A download hit. */
    public b_2 a() {
        return new b_2();
    }

    /** An event hit. */
    public c_2 a(String category, String action) {
        c_2 event = new c_2();
        event.hit.put("category", category);
        event.hit.put("action", action);
        return event;
    }

    /** A screen hit for the activity. */
    public a_2 a(Activity activity) {
        a_2 screen = new a_2();
        screen.hit.put("screen", activity.getClass().getName());
        return screen;
    }

    /** An exception hit. */
    public a_2 a(Throwable t) {
        a_2 exception = new a_2();
        exception.hit.put("exception", t.toString());
        return exception;
    }

    /** A hit being built. */
    public static class a_2 {
        final Map<String, String> hit = new LinkedHashMap<>();

        /** Hands the hit to the tracker. */
        public void a(i_2 tracker) {
            tracker.track(hit);
        }
    }

    /** A download hit. */
    public static class b_2 extends a_2 {
        /** How the download is identified. */
        public void a(d_2.a_2 identifier) {
            hit.put("download", identifier.name());
        }
    }

    /** An event hit. */
    public static class c_2 extends a_2 {
        /** The event's name. */
        public void a(String name) {
            hit.put("name", name);
        }
    }
}

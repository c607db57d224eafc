/*
 * Stand-in for the Piwik Android SDK's tracker (the SDK is not served), under the obfuscated name
 * PiwikAnalytics calls. It sends nothing to the analytics server: it keeps each hit it is given,
 * with the tracker's site, user and custom variables, in {@link #hits}.
 */
package org.piwik.sdk;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class i_2 {

    /** The hits given to this tracker, oldest first. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final e_2 piwik;
    private final Map<String, String> base = new LinkedHashMap<>();

    i_2(e_2 piwik, URL trackerUrl, int siteId) {
        this.piwik = piwik;
        base.put("url", trackerUrl.toString());
        base.put("idsite", Integer.toString(siteId));
    }

    /** Sets the user custom variable at the index. */
    public synchronized void a(int index, String name, String value) {
        base.put("cvar" + index, name + "=" + value);
    }

    /** Sets the application domain. */
    public synchronized void a(String domain) {
        base.put("domain", domain);
    }

    /** Sets the user id. */
    public synchronized void b(String userId) {
        base.put("uid", userId);
    }

    /** The Piwik instance that made this tracker. */
    public e_2 c() {
        return piwik;
    }

    /** Keeps the hit unless the user opted out. */
    synchronized void track(Map<String, String> hit) {
        if (!piwik.e()) {
            Map<String, String> full = new LinkedHashMap<>(base);
            full.putAll(hit);
            hits.add(full);
        }
    }
}

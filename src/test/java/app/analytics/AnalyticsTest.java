package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.i_2;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A3: analytics broadcasts reach the manifest's receiver, which hands them to the Piwik tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The host's part: Robolectric registers a manifest receiver under its actions alone, so a
     * broadcast with a data URI reaches none. Each analytics broadcast is resolved here against
     * the manifest's whole filter and handed to the receiver found, as Android does.
     */
    public static void deliverAnalyticsBroadcasts(Application app) throws Exception {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasCategory("at.ac.valvorix.analytics")) {
                for (ResolveInfo found : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                    ((BroadcastReceiver) Class.forName(found.activityInfo.name).getDeclaredConstructor()
                            .newInstance()).onReceive(app, sent);
                }
            }
        }
        shadowOf(app).clearBroadcastIntents();
    }

    /** The hits the Piwik stand-in's tracker keeps. */
    public static List<Map<String, String>> hits() throws Exception {
        Field field = PiwikAnalytics.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return ((i_2) field.get(null)).hits;
    }

    @Test
    public void eventsAndExceptionsReachTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Map<String, String>> hits = hits();
        int before = hits.size();

        Analytics.getInstance(app).sendEvent("BleReader", "Connect", "device", "GL50");
        Analytics.getInstance(app).sendException("BleReader", "Timeout", false);
        deliverAnalyticsBroadcasts(app);

        assertEquals(before + 2, hits.size());
        Map<String, String> event = hits.get(before);
        assertEquals("BleReader", event.get("category"));
        assertEquals("Connect", event.get("action"));
        assertEquals("device=GL50", event.get("name"));
        assertEquals("java.lang.Exception: BleReader:Timeout", hits.get(before + 1).get("exception"));
    }

    @Test
    public void optedOutUserSendsNothingUntilOptedInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Map<String, String>> hits = hits();
        try {
            PiwikAnalytics.setOptOut(true);
            assertTrue(PiwikAnalytics.isOptOut());
            int before = hits.size();
            Analytics.getInstance(app).sendEvent("BleReader", "Connect", null, null);
            deliverAnalyticsBroadcasts(app);
            assertEquals(before, hits.size());

            PiwikAnalytics.setOptOut(false);
            assertFalse(PiwikAnalytics.isOptOut());
            Analytics.getInstance(app).sendEvent("BleReader", "Connect", null, null);
            deliverAnalyticsBroadcasts(app);
            assertEquals(before + 1, hits.size());
        } finally {
            PiwikAnalytics.setOptOut(false);
        }
    }
}

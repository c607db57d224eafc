/*
 * Checks that analytics calls end up as hits in the tracker that PiwikAnalytics holds, reading its
 * list of hit maps by reflection. Each test notes the list's size first and inspects only entries
 * added after that index, so hits left by earlier tests don't matter. The first test expects a
 * screen hit from starting the main activity, then one event hit and one exception hit. The second
 * switches the global opt-out on and back off, and a finally block always leaves it off. Delivery
 * runs on the main looper, so the looper is idled before each count.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.i_2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's hit reaches the Piwik tracker; analytics broadcasts reach it through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The hits the Piwik stand-in's tracker keeps. */
    public static List<Map<String, String>> hits() throws Exception {
        // The field is read with get(null), so it has to be static; setAccessible lets the test
        // read it whatever its visibility.
        Field field = PiwikAnalytics.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return ((i_2) field.get(null)).hits;
    }

    @Test
    public void eventsAndExceptionsReachTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareHost();
        List<Map<String, String>> hits = hits();
        // setup() takes the activity through create, start and resume, and the first hit after
        // this index must be its screen hit.
        int before = hits.size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity.class.getName(), hits.get(before).get("screen"));
        // Moving the baseline lets the event and the exception be counted on their own.
        before = hits.size();

        Analytics.getInstance(app).sendEvent("BleReader", "Connect", "device", "GL50");
        Analytics.getInstance(app).sendException("BleReader", "Timeout", false);
        // Without idling the looper the two hits may not have been recorded yet, and the size
        // check would fail.
        ShadowLooper.idleMainLooper();

        // Exactly two hits, in call order: the event at before and the exception at before + 1.
        assertEquals(before + 2, hits.size());
        Map<String, String> event = hits.get(before);
        assertEquals("BleReader", event.get("category"));
        assertEquals("Connect", event.get("action"));
        // Label and value are joined with "=", so "device" and "GL50" become "device=GL50".
        assertEquals("device=GL50", event.get("name"));
        // Category and action are joined with ":" into the message of a plain java.lang.Exception.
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
            // A null label and value are accepted.
            Analytics.getInstance(app).sendEvent("BleReader", "Connect", null, null);
            ShadowLooper.idleMainLooper();
            // While opted out, the count stays at the baseline.
            assertEquals(before, hits.size());

            PiwikAnalytics.setOptOut(false);
            assertFalse(PiwikAnalytics.isOptOut());
            Analytics.getInstance(app).sendEvent("BleReader", "Connect", null, null);
            ShadowLooper.idleMainLooper();
            // Once opted in again, the same call adds exactly one hit.
            assertEquals(before + 1, hits.size());
        } finally {
            // Clears the static opt-out even when an assertion fails, so later tests still get
            // their hits.
            PiwikAnalytics.setOptOut(false);
        }
    }
}

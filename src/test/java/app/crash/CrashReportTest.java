/*
 * Lets an exception escape a new thread and checks three effects. A log event must be caught from
 * App's logger, the exception must reach the handler installed in @BeforeClass, and the last
 * analytics hit must describe it. The appender is attached before the thread starts and detached
 * only after join(), so the event logged on the crashing thread is captured.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.analytics.AnalyticsTest;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.CyclicBufferAppender;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.slf4j.LoggerFactory;

/** An uncaught exception is logged, reported to analytics and handed to the handler that was there before. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Static because the handler lambda runs on the crashing thread. The join() in the test makes
     * its write visible before it is read.
     */
    private static Throwable handedOn;

    /**
     * Runs once before the per-test application start, so the app finds this lambda as the handler
     * to chain to.
     */
    @BeforeClass
    public static void installPreviousHandler() {
        // the handler the platform had before the app started; App.onCreate chains to it
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn = ex);
    }

    @Test
    public void uncaughtExceptionIsReportedAndChained() throws Exception {
        CyclicBufferAppender<ILoggingEvent> log = new CyclicBufferAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(App.class);
        logger.addAppender(log);
        IllegalStateException boom = new IllegalStateException("boom");
        Thread crashing = new Thread(() -> { throw boom; }, "crashing");
        crashing.start();
        // Waits until the uncaught exception path has fully run on the crashing thread.
        crashing.join();
        logger.detachAppender(log);
        assertSame(boom, handedOn);
        // Exactly one event is logged for the crash.
        assertEquals(1, log.getLength());
        assertTrue(log.get(0).getFormattedMessage().contains("boom"));

        // Runs whatever is queued on the main looper before the analytics hits are read.
        ShadowLooper.idleMainLooper();
        List<Map<String, String>> hits = AnalyticsTest.hits();
        // The crash report is expected as the newest hit, so only the last entry is read.
        String exception = hits.get(hits.size() - 1).get("exception");
        assertTrue(exception, exception.startsWith("java.lang.Exception: Installation:UNCAUGHT EXCEPTION ON Thread[crashing"));
        assertTrue(exception, exception.contains("boom"));
    }
}

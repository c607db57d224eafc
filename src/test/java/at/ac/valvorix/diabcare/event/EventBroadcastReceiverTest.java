/*
 * Attaches an in-memory log appender to the receiver's logger, lets the main looper deliver the
 * upgrade broadcast queued during app start, sends boot-completed, and checks that both log lines
 * arrived in that order.
 */
package at.ac.valvorix.diabcare.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.CyclicBufferAppender;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/** The boot broadcast and the upgrade broadcast the app sends on its first start reach the receiver. */
@RunWith(RobolectricTestRunner.class)
public class EventBroadcastReceiverTest {

    @Test
    public void upgradeAndBootBroadcastsAreReceived() {
        Application app = RuntimeEnvironment.getApplication();
        // A logback appender records nothing until it is started; this one keeps the events in
        // memory so they can be read back.
        CyclicBufferAppender<ILoggingEvent> log = new CyclicBufferAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(EventBroadcastReceiver.class);
        logger.addAppender(log);

        // App.onCreate sent ACTION_ON_APP_UPGRADE (fresh install: -1 -> 270); the system sends BOOT_COMPLETED
        shadowOf(Looper.getMainLooper()).idle();
        // The idle just before has already delivered the upgrade broadcast, so it is logged first;
        // the idle after this send delivers boot-completed.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> messages = new ArrayList<>();
        for (int i = 0; i < log.getLength(); i++) {
            messages.add(log.get(i).getFormattedMessage());
        }
        // Detached before the assertion, so the appender is removed even when the assertion then
        // fails.
        logger.detachAppender(log);
        assertEquals(List.of("*** APP UPGRADE ***", "*** BOOT COMPLETE ***"), messages);
    }
}

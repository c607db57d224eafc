/*
 * Checks what the start of the manifest's application leaves behind: a CrashHandler as the default
 * uncaught exception handler, a user agent and a stored app version both carrying 270, and a
 * pending hygiene job. Robolectric creates the application before the test runs, so every check
 * reads state that start-up already set.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.preference.PreferenceManager;

import app.bradatec.config.Installation;

import at.ac.valvorix.commons.purge.HygieneJob;
import at.ac.valvorix.diabcare.GenericApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application the manifest names starts and sets the app up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void genericAppSetsUpCrashHandlerInstallationUpgradeAndHygieneJob() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GenericApp);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        String agent = Installation.getInstance(app).getUserAgent();
        // The version 270 appears in the user agent and is stored under the CUR_APP_VER key. The
        // -1 default would show that the key is missing.
        assertTrue(agent, agent.contains("(270)"));
        assertEquals(270, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("at.ac.valvorix.commons.application.CUR_APP_VER", -1));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Looks the job up by HygieneJob.JOB_ID. A non-null result means start-up scheduled it.
        assertNotNull(scheduler.getPendingJob(HygieneJob.JOB_ID));
    }
}

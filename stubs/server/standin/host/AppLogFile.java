package standin.host;

import android.app.Application;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.android.AndroidContextUtil;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.slf4j.LoggerFactory;

/**
 * Stands in for a new process's logging set-up when the application starts (its onCreate): the
 * host keeps logback's context from test to test, where a device starts each process afresh, and
 * its class path lacks the apk's assets/logback.xml, which logback-android reads on a device. The
 * context is set up anew for this application's directories (DATA_DIR) and configured from the
 * apk's logback.xml, so the app writes its log file in its files directory. Registered for every
 * test in robolectric.properties; the pom sets ANDROID_ROOT and ANDROID_DATA as a device has them,
 * whereby logback-android puts a relative file name under DATA_DIR.
 */
@Implements(Application.class)
public class AppLogFile extends ShadowApplication {

    @RealObject
    private Application real;

    @Implementation
    protected void onCreate() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new AndroidContextUtil(real).setupProperties(context);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try (InputStream xml = real.getAssets().open("logback.xml")) {
            configurator.doConfigure(xml);
        }
    }
}

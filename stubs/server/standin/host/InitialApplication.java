package standin.host;

import android.app.ActivityThread;
import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform's initial application while the app's class loads: none, as on a
 * device, where the process has no application until the manifest's one is made (Robolectric
 * shows a plain application of the system context, package "android", which has no data
 * directory; logback-android, set up when App's static logger is made, looks its files directory
 * up there). Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.AppGlobals", isInAndroidSdk = false)
public class InitialApplication {

    @Implementation
    protected static Application getInitialApplication() {
        Application app = ActivityThread.currentApplication();
        return app != null && "android".equals(app.getPackageName()) ? null : app;
    }
}

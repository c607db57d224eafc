package standin.host;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the sync manager's status listeners, which Robolectric's content resolver lacks:
 * a listener is accepted and can be removed (the app registers one for each sync it requests).
 * Registered for every test in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncStatusListeners extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}

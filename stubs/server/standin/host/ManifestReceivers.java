package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the platform's matching of manifest receivers: a receiver the manifest declares is
 * registered under its manifest intent filter, data scheme and categories included (Robolectric
 * registers it under a filter of its actions alone, so a broadcast with a data URI, as the app's
 * analytics broadcasts carry, reaches none). Registered for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ManifestReceivers extends ShadowContextImpl {

    @RealObject
    private Context real;

    /** The registration Robolectric makes for each manifest receiver from API 33 on. */
    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        try {
            filter = shadowOf(real.getPackageManager()).getIntentFiltersForReceiver(
                    new ComponentName(real.getPackageName(), receiver.getClass().getName())).get(0);
        } catch (IllegalArgumentException notInManifest) {
            // a receiver the app registers itself keeps its filter
        }
        return super.registerReceiver(receiver, filter, flags);
    }
}

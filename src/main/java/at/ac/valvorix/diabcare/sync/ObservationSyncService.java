/*
 * Gives the sync framework the binder of a single ObservationSyncAdapter that all instances of
 * this service share; onCreate builds it once under a static lock.
 */
package at.ac.valvorix.diabcare.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for accessing the ObservationSyncAdapter via the SyncManager
 *
 */

public class ObservationSyncService extends Service {
    private static final Object syncLock = new Object();
    private static ObservationSyncAdapter syncAdapter = null;
    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter exists by the time this runs.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new ObservationSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}

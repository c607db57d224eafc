/*
 * Gives the sync framework the binder of a single ReportSyncAdapter that all instances of this
 * service share. The first onCreate builds it under a static lock, so concurrent creations still
 * produce only one adapter.
 */
package at.ac.valvorix.diabcare.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for accessing the ReportSyncAdapter via the SyncManager
 *
 */

public class ReportSyncService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(ReportSyncService.class);
    private static final Object syncLock = new Object();
    private static ReportSyncAdapter syncAdapter = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind: *** ReportSyncService onBind");
        // Android calls onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate: *** ReportSync creted***");
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new ReportSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}

/*
 * Turns sync state callbacks into UI changes on the observation list fragment, keeping the
 * fragment and the sync menu item for the runnables it posts. Each callback posts its runnable
 * onto the UI thread through the fragment's activity. It does nothing when getActivity returns
 * null because the fragment is detached.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.logger;

import android.app.Activity;
import android.view.MenuItem;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;
import at.ac.valvorix.diabcare.sync.AutoUnregisterObserver.SyncObserverCallback;

class SyncStateListener implements SyncObserverCallback {
	final ObservationListFragment fragment;
	final MenuItem menuItem;
	
	SyncStateListener(ObservationListFragment fragment, MenuItem menuItem) {
		this.fragment = fragment;
		this.menuItem = menuItem;
	}

	@Override
	public void onSyncInactive() {
		logger.debug("Sync is currently inactive");
		
		Activity currentActivity = fragment.getActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new SetRefreshingFalseRunnable(this));
		}
	}

	@Override
	public void onSyncActive() {
		logger.debug("Sync is currently active");

		Activity currentActivity = fragment.getActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new SetRefreshingTrueRunnable(this));
		}
	}
}

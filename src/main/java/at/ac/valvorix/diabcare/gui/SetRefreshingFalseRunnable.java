package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.LOG;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;

/**
 * Posted to the UI thread by SyncStateListener when sync becomes inactive.
 */
class SetRefreshingFalseRunnable implements Runnable {
	final SyncStateListener state;
	
	SetRefreshingFalseRunnable(SyncStateListener state) {
		this.state = state;
	}

	@Override
	public void run() {
		ObservationListFragment.hideSyncProgress(
				state.fragment, state.menuItem);
		LOG.debug("SetRefreshing false");
		state.fragment.refreshLayout.setRefreshing(false);
	}
}

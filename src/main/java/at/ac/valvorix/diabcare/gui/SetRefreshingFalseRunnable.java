/*
 * Posted to the UI thread when sync goes inactive. It re-enables the fragment's sync menu item and
 * stops the swipe-refresh indicator, skipping the indicator when the fragment has none.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.logger;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;

class SetRefreshingFalseRunnable implements Runnable {
	final SyncStateListener state;
	
	SetRefreshingFalseRunnable(SyncStateListener state) {
		this.state = state;
	}

	@Override
	public void run() {
		state.fragment.enableSyncMenuItem(
				state.menuItem);
		logger.debug("SetRefreshing false");
		// The swipe container is optional in the layout.
		if (state.fragment.swipeRefresh != null) {
			state.fragment.swipeRefresh.setRefreshing(false);
		}
	}
}

/*
 * Posted to the UI thread when sync becomes active. It disables the fragment's sync menu item and
 * turns on the swipe-refresh indicator if present.
 */
package at.ac.valvorix.diabcare.gui;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;

class SetRefreshingTrueRunnable implements Runnable {
	final SyncStateListener state;
	
	SetRefreshingTrueRunnable(SyncStateListener state) {
		this.state = state;
	}

	@Override
	public void run() {
		state.fragment.disableSyncMenuItem(
				state.menuItem);
		// The swipe container is optional in the layout.
		if (state.fragment.swipeRefresh != null) {
			state.fragment.swipeRefresh.setRefreshing(true);
		}
	}
}

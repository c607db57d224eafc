/*
 * Routes a swipe-to-refresh gesture to the fragment's options-menu handler, passing the fragment's
 * sync menu item. A swipe thus takes the same path as choosing sync from the menu.
 */
package at.ac.valvorix.diabcare.gui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class ManualRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  
  final ObservationLogFragmentActivity.ObservationListFragment fragment;
  
  ManualRefreshListener(ObservationLogFragmentActivity.ObservationListFragment fragment) {
    this.fragment = fragment;
  }  
  
  @Override
  public void onRefresh() {
    ObservationLogFragmentActivity.logger.info("** Manual refresh (swipe) of observations - calling fragment method");         
    fragment.onOptionsItemSelected(fragment.syncMenuItem);
  }
  
}

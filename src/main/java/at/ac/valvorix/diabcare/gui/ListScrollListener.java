/*
 * Tracks whether the observation list is scrolled to its very top. When scrolling stops, it
 * enables the fragment's swipe-to-refresh at the top and disables it anywhere else.
 */
package at.ac.valvorix.diabcare.gui;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
  
  final ObservationLogFragmentActivity.ObservationListFragment fragment;
  /**
   * Starts true, so swipe refresh is allowed before the first scroll event reports a position.
   */
  boolean atTop;
  
  ListScrollListener(ObservationLogFragmentActivity.ObservationListFragment fragment) {
    this.fragment = fragment;
    atTop = true;
  }

  
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    // With no items or no child views there is nothing to measure, so the last known value is
    // kept.
    if ( totalItemCount > 0 && view.getChildCount() > 0 ) {
      // Both checks are needed. For example, if item 0 is visible but scrolled up by 20 pixels,
      // its top is -20, so the list is not at the top.
      atTop = firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0;
    }
  }


  
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    ObservationLogFragmentActivity.logger.debug(".onScrollStateChanged: " + scrollState);                
    
    // The decision is made only once scrolling comes to rest, not on every scroll step.
    if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
      ObservationLogFragmentActivity.logger.debug("We've stopped scrolling");                    
      if ( atTop )  {
        ObservationLogFragmentActivity.logger.debug("We are on top of the list - enabling swipe refresh");                            
        fragment.swipeRefresh.setEnabled(true);       
        fragment.swipeRefresh.setRefreshing(false);
      } else {
        ObservationLogFragmentActivity.logger.debug("We are in the middle of the list - disabling swipe refresh");
        // Any running refresh indicator is stopped first, then the gesture is disabled, so no
        // spinner is left showing in mid-list.
        fragment.swipeRefresh.setRefreshing(false);    
        fragment.swipeRefresh.setEnabled(false);
      }
    }      
  }

}

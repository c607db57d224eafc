/*
 * A task that selects the first list item after any header views in the observation list fragment.
 * As a Runnable, it can be posted to run later rather than called inline.
 */
package at.ac.valvorix.diabcare.gui;

class ScrollToTopRunnable implements Runnable {
  
  final ObservationLogFragmentActivity.ObservationListFragment fragment;
  
  ScrollToTopRunnable(ObservationLogFragmentActivity.ObservationListFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void run() {
    ObservationLogFragmentActivity.logger.debug("Scrolling to top (position 0)");                        
    fragment.getListView().setSelectionAfterHeaderView();
  }
}

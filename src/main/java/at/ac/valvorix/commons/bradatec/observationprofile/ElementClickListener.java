package at.ac.valvorix.commons.bradatec.observationprofile;

import android.view.View;

/**
 * Reports this element to the listener as the next step when its view is clicked.
 */
class ElementClickListener implements View.OnClickListener {
    final ObservationProfileElement element;

    final ObservationProfileElement.ElementListener listener;

    ElementClickListener (ObservationProfileElement element, ObservationProfileElement.ElementListener listener) {
        this.element = element;
        this.listener = listener;
    }

    /**
     * Called when a view has been clicked.
     * <p/>
     * param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The listener must be non-null; it is not checked here.
        listener.onNext(this.element);
    }
}

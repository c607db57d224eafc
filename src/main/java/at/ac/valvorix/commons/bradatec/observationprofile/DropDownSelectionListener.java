package at.ac.valvorix.commons.bradatec.observationprofile;

import android.view.View;
import android.widget.AdapterView;

/**
 * Keeps DropDownElement.mSelected in step with the spinner; when the selection disappears, the
 * last value stays.
 */
class DropDownSelectionListener implements AdapterView.OnItemSelectedListener {
    final DropDownElement element;

    DropDownSelectionListener (DropDownElement element) {
        this.element = element;
    }

    /**
     * Callback method to be invoked when an item in this view has been selected.
     * This callback is invoked only when the newly selected position is different
     * from the previously selected position or if there was no selected item.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the adapter to hold only ObservationProfileElement items.
        this.element.mSelected = (ObservationProfileElement) parent.getItemAtPosition(position);
        DropDownElement.LOG.debug("Selected: " + this.element.mSelected.id);
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

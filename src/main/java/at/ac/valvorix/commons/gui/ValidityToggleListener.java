/*
 * Flips one measurement's review action between ACCEPT and DISCARD on each click. Any other value
 * is left as it is.
 */
package at.ac.valvorix.commons.gui;

import android.view.View;

import app.sync.model.SyncContract;
import at.ac.valvorix.commons.measurement.Measurement;

class ValidityToggleListener implements View.OnClickListener {
    final MsmtListSelectorFragmentActivity.MeasurementListAdapter adapter;
    final Measurement measurement;
    ValidityToggleListener(MsmtListSelectorFragmentActivity.MeasurementListAdapter adapter, Measurement measurement) {
        this.adapter = adapter;
        this.measurement = measurement;
    }

    public void onClick(View v) {
        MsmtListSelectorFragmentActivity.logger.debug("onClick");
        switch (measurement.getValidity()) {
            case ACCEPT:
                measurement.setValidity(SyncContract.ReviewAction.DISCARD);
                break;
            case DISCARD:
                measurement.setValidity(SyncContract.ReviewAction.ACCEPT);
                break;
            default:
                break;
        }
        // The adapter is notified on every click, even when nothing changed, so the row redraws
        // from the measurement's current state.
        adapter.notifyDataSetChanged();
    }
}

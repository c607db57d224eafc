/*
 * Restarts loader 0 on each toggle of the app name filter so the activity builds its service query
 * again from the new checked state.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.widget.CompoundButton;

/**
 * Re-queries the service list whenever the app name filter is toggled.
 */
class FilterCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final ServiceSelectorActivity activity;

    FilterCheckedListener(ServiceSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ServiceSelectorActivity.LOG.debug("Filter settings changed - will re-query DB with app " +
                "name filter: " + isChecked);
        // restartLoader drops the old loader and calls onCreateLoader again, which reads
        // filterCheckBox.isChecked() to pick the selection; initLoader would keep the old query.
        activity.getLoaderManager().restartLoader(0, null, activity);
    }
}

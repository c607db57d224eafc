/*
 * Links the select-all checkbox of the measurement list selector to its adapter: each change of
 * the checked state is logged and passed to the adapter's setAllValidity as the new state.
 */
package at.ac.valvorix.commons.gui;

import android.widget.CompoundButton;

class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
    final MsmtListSelectorFragmentActivity.MsmtListSelectorFragment fragment;
    final MsmtListSelectorFragmentActivity.MeasurementListAdapter adapter;

    SelectAllListener(MsmtListSelectorFragmentActivity.MsmtListSelectorFragment fragment, MsmtListSelectorFragmentActivity.MeasurementListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        MsmtListSelectorFragmentActivity.logger.debug("Checking all items: " + isChecked);
        adapter.setAllValidity(isChecked);
    }
}

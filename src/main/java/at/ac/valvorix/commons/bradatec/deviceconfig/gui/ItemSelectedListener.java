/*
 * Only logs spinner selection changes; picking an item has no effect until OK is pressed or an
 * auto click fires, because OkClickListener reads the current selection itself.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ServiceSelectorActivity activity;

    ItemSelectedListener(ServiceSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ServiceSelectorActivity.LOG.debug("Item selected");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ServiceSelectorActivity.LOG.debug("Nothing selected");
    }
}

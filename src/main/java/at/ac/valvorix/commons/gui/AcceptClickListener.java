/*
 * Handles the accept button of the measurement list selector: a click disables the fragment's save
 * button, so further taps are ignored, then asks the fragment to return its result.
 */
package at.ac.valvorix.commons.gui;

import android.view.View;

class AcceptClickListener implements View.OnClickListener {
    final MsmtListSelectorFragmentActivity.MsmtListSelectorFragment fragment;
    AcceptClickListener(MsmtListSelectorFragmentActivity.MsmtListSelectorFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        MsmtListSelectorFragmentActivity.logger.debug("accept selected");
        fragment.saveButton.setEnabled(false);
        fragment.returnResult();
    }
}

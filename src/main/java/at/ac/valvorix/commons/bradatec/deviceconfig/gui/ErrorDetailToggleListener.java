/*
 * Toggles the network error detail text of the receiver's activity between shown and removed each
 * time the error message is tapped.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.view.View;

class ErrorDetailToggleListener implements View.OnClickListener {

    final ServiceSelectorActivity.ServiceResultReceiver resultReceiver;

    ErrorDetailToggleListener(ServiceSelectorActivity.ServiceResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    @Override
    public void onClick(View v) {
        // Any state other than VISIBLE, including the INVISIBLE that LOAD_ERROR sets, counts as
        // hidden, so the first tap shows the detail.
        if (resultReceiver.activity.networkErrorDetailView.getVisibility() == View.VISIBLE) {
            resultReceiver.activity.networkErrorDetailView.setVisibility(View.GONE);
        } else {
            resultReceiver.activity.networkErrorDetailView.setVisibility(View.VISIBLE);
        }
    }
}

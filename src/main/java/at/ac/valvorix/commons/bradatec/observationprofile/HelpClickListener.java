package at.ac.valvorix.commons.bradatec.observationprofile;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows the help dialog that the caller prepared for an element.
 */
class HelpClickListener implements View.OnClickListener {
    final ObservationProfileElement element;
    final android.app.AlertDialog.Builder dialogBuilder;

    HelpClickListener (ObservationProfileElement element, android.app.AlertDialog.Builder dialogBuilder) {
        this.element = element;
        this.dialogBuilder = dialogBuilder;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // element.help must be non-null; it is only logged, and the dialog content comes from the
        // builder.
        ObservationProfileElement.LOG.debug(element.help.toString());
        // Each click creates and shows a new dialog from the same builder.
        this.dialogBuilder.show();
    }
}

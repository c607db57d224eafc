/*
 * Handles OK for the service spinner: it reads the service name from the selected cursor row and
 * hands that service's content URI to the activity's handler, which stores the choice and moves on
 * to the next screen.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.database.Cursor;
import android.os.Message;
import android.view.View;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;

class OkClickListener implements View.OnClickListener {
    final ServiceSelectorActivity activity;

    OkClickListener(ServiceSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ServiceSelectorActivity.LOG.debug("Service selector OK");
        // Disabled at once so the user cannot press OK again while the handler works through its
        // message chain.
        activity.okButton.setEnabled(false);

        Cursor cursor = (Cursor) activity.serviceSpinner.getSelectedItem();
        if (cursor.isClosed()) {
            throw new IllegalStateException("Closed cursor - cannot get selected item");
        }
        String serviceName = cursor.getString(cursor.getColumnIndex("name"));

        // message 2: service selected
        Message msg = activity.handler.obtainMessage(2);
        // The name becomes the last path segment, e.g. name abc gives SERVICE_URI/abc; this URI is
        // later updated and passed on as the next activity's data.
        msg.obj = DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath
                (serviceName).build();
        msg.sendToTarget();
    }
}

/*
 * When the progress dialog is cancelled, asks the health service to abort its agents by sending
 * message 600. It then unbinds from the service whether or not that send worked.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;

import org.slf4j.Logger;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final OpenHealthServiceLibReader reader;

    ProgressCancelListener(final OpenHealthServiceLibReader owner) {
        this.reader = owner;
    }

    @Override
    public void onCancel(DialogInterface dlg) {
        LOGGER.warn("DLG cancelled -> shutting down");

        // request the service to cancel the connection
        if (reader.serviceMessenger != null) {
            try {
                // On 600, OpenHealthService sends an association abort to every agent it knows.
                Message msg = Message.obtain(null, 600);
                reader.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged, and unbinding still goes ahead.
                LOGGER.error("Couldn't send cancel to service...");
            }
        } else {
            LOGGER.error("No health service to send cancel request to");
        }

        // unbind from the health service
        reader.unbindHealthService();
    }

    private static final Logger LOGGER = OpenHealthServiceLibReader.logger;
}

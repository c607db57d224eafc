/*
 * Links the reader to OpenHealthService. On connect it wraps the binder in the reader's
 * serviceMessenger, registers the reader's messenger as the client with message 200 and counts
 * down serviceLatch. On disconnect it sends 201 and clears serviceMessenger.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.slf4j.Logger;

/** implementation of the service connection instance */
class ServiceConnectionImpl implements ServiceConnection {

    final OpenHealthServiceLibReader reader;

    ServiceConnectionImpl(final OpenHealthServiceLibReader owner) {
        this.reader = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LOGGER.debug("Service connected: " + className);

        // Tell the service that this is the client
        Message msg = Message.obtain(null, 200);
        // The service stores replyTo as its client messenger, so all later events go to
        // reader.messenger.
        msg.replyTo = reader.messenger;

        // serviceMessenger is set before the latch opens, so any thread released from serviceLatch
        // finds it ready to use.
        reader.serviceMessenger = new Messenger(service);
        try {
            // Even if registration fails, the latch below is still counted down, so waiters do not
            // hang on a failed send.
            reader.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            LOGGER.warn( "Unable to register client to service." );
            e.printStackTrace();
        }

        // notify whatever waits for service creation
        reader.serviceLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        LOGGER.debug("Service disconnected: " + className);
        // This callback comes when the connection to the service is lost, so this send may fail; a
        // failure is only logged before the messenger is cleared.
        Message msg = Message.obtain(null, 201);
        try {
            reader.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            LOGGER.warn( "Unable to register client to service." );
            e.printStackTrace();
        }
        reader.serviceMessenger = null;
    }

    private static final Logger LOGGER = OpenHealthServiceLibReader.logger;
}

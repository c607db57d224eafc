/*
 * Runs the health-device manager as a bound Android service that talks to one client through a
 * Messenger. onCreate sets up the health library and its agent listener, creates the HDP channel
 * and gets the measurement builder factory. The first start, by onStartCommand or message 300,
 * starts the channel; later starts only reload agents, and onUnbind finishes the channel and
 * clears the started flag. Incoming codes register or drop the client messenger (200/201), pick a
 * Bluetooth device (500) or abort every known agent (600). Outgoing events go through sendMessage,
 * which drops them when no client is registered.
 */
package at.ac.valvorix.commons.openhealth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ieee_11073.part_20601.phd.channel.hdp.HDPManagerChannel;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.dalvitor.openhealth.android.ConfigStorage;
import es.dalvitor.openhealth.android.ContextHolder;

import phd.manager.agent.Agent;

public class OpenHealthService extends Service {
    /**
     * Package-visible so that HealthAgentListener, BluetoothStateReceiver and
     * BluetoothToggleRunnable log under this class.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(OpenHealthService.class);

    // our "stateful" channel
    private HDPManagerChannel channel;
    // tells the channel if it's started already
    private boolean started = false;

    // List of known agents (received with "plug" - signal)
    Vector<Agent> agents = new Vector<Agent>();

    // global variable for messenger binder
    final Messenger messenger = new Messenger( new IncomingHandler() );

    // global client (app activity) messenger
    private Messenger clientMessenger;

    /**
     * The last device received with message 500; it is handed to the channel and named in the
     * error log if the channel rejects it.
     */
    private BluetoothDevice device;

    /**
     * Built around this service so its callbacks can reach sendMessage, agents and builderFactory.
     */
    private final f.a.b.b.c_2 agentListener = new HealthAgentListener(this);

    /**
     * Assigned at the end of onCreate; HealthAgentListener asks it for a builder for each
     * measuring agent.
     */
    MeasurementHelper.X73BuilderFactory builderFactory;

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.debug("onBind: " + intent);
        // Clients receive the Messenger's binder, so every request arrives as a message for
        // IncomingHandler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        LOGGER.debug("onCreate");

        f.a.b.c.d_2.a((f.a.b.c.a_2) null);

        f.a.b.b.d_2.a(agentListener);
        f.a.b.b.f_2.b(1);

        // Library setup receives the application context, which lives as long as the process
        // rather than as long as this service.
        f.a.b.e.b_2.a(new ConfigStorage(getApplicationContext()));

        es.dalvitor.openhealth.android.e_2.a(getApplicationContext());

        f.a.b.a.a_2.a(new ContextHolder(getApplicationContext()));

        LOGGER.debug("Service created");

        // The channel is only created here; onStartCommand or message 300 starts it later.
        this.channel = new HDPManagerChannel(getBaseContext());
        super.onCreate();

        this.builderFactory = MeasurementHelper.getX73BuilderFactory();
    }

    @Override
    public void onDestroy() {
        LOGGER.debug("onDestroy");
        // Restarting the adapter ends any Bluetooth link still open when the service goes away;
        // the toggle thread returns at once if Bluetooth is already off.
        toggleBluetooth();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("onStartCommand");
        // The started flag means a repeated start request reloads agents instead of starting the
        // channel again; onUnbind clears the flag.
        if (!this.started) {
            startChannel();
            this.started = true;
        } else {
            channel.reloadAgents();
        }
        LOGGER.debug("onStartCommand done");
        // START_NOT_STICKY: once the system kills the service, it does not recreate it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOGGER.debug("onUnbind: " + (intent!=null?intent.toUri(Intent.URI_INTENT_SCHEME):""));
        // Returning false asks the system not to call onRebind when new clients bind.
        stopChannel();
        this.started = false;
        return false;
    }

    private void toggleBluetooth() {
        // restart the BT adapter on a background thread
        LOGGER.warn("will toggle bt adapter - forcing all connections to quit");
        // Runs on its own thread because BluetoothToggleRunnable blocks on a latch until the
        // adapter is back on.
        new Thread( new BluetoothToggleRunnable(this) ).start();
    }

    void startChannel() {
        this.channel.start();
    }

    void stopChannel() {
        this.channel.finish();
    }

    /**
     * Helper function for sending messages to the activity.
     */
    final void sendMessage(int what, int value) {
        // Reading clientMessenger once into a local means a concurrent unregister cannot null it
        // between the check and the send.
        Messenger client = clientMessenger;
        if (client == null) {
            LOGGER.debug("No clients registered.");
            return;
        }

        // Create and send a message to the client, using a supported 'what' value
        Message msg = Message.obtain(null, what, value, 0);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    final void sendMessage(int what, int value, Object data) {
        Messenger client = clientMessenger;
        if (client == null) {
            LOGGER.debug("No clients registered.");
            return;
        }

        // Create and send a message to the client, using a supported 'what' value
        Message msg = Message.obtain(null, what, value, 0, data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument Handler constructor while the service's fields are set up, so
     * messages are handled on the Looper of the thread that constructs the service.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // messages from activity (client)
                case 200: // register client
                    LOGGER.debug("Activity client registered");
                    // Only one client is kept; a later 200 replaces the previous reply messenger.
                    clientMessenger = msg.replyTo;
                    break;
                case 201: // unregister client
                    LOGGER.debug("Activity client unregistered");
                    clientMessenger = null;
                    break;
                case 300: // register app
                    LOGGER.debug("Register app - start and init: " + msg.arg1);
                    LOGGER.debug("Started: " + started);
                    LOGGER.debug("Device: " + msg.obj);
                    // Uses the same start-once logic as onStartCommand and shares its started
                    // flag.
                    if (!started) {
                        startChannel();
                        started = true;
                    } else {
                        channel.reloadAgents();
                    }
                    break;
                // Codes 301, 400 and 401 are only logged and change no state.
                case 301: // unregister app
                    LOGGER.debug("Unregister app: " + msg.arg1);
                    break;
                case 400: // connect channel
                    LOGGER.debug("Connect channel to: " + msg.obj);
                    break;
                case 401: // disconnect channel
                    LOGGER.debug("Disconnect channel to: " + msg.obj);
                    break;
                case 500: // set bluetooth device
                    LOGGER.debug("Will register app and use device as source: " + msg.obj);

                    // msg.obj must be a BluetoothDevice; only IllegalArgumentException from the
                    // channel is caught.
                    device = (BluetoothDevice)msg.obj;
                    try {
                        channel.start(device);
                    } catch (IllegalArgumentException e) {
                        LOGGER.error( String.valueOf(device) + " is not a valid health device: " + e );
                        OpenHealthService.this.sendMessage( 109, -1 );
                    }
                    break;
                case 600: // cancel service
                    LOGGER.warn("Received a request to cancel the service");
                    // Aborts every agent now in the list, which plug callbacks fill and unplug
                    // callbacks empty.
                    Iterator<Agent> it = agents.iterator();
                    while (it.hasNext()) {
                        Agent agent = it.next();
                        LOGGER.debug("Association abort request for agent: " + agent);
                        agent.a(new f.a.b.b.a_2(5));
                    }
                    break;

                default:
                    LOGGER.debug("Unknown message: " + msg);
                    // Unknown codes go on to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }
}

package at.ac.valvorix.commons.openhealth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

import app.bradatec.config.AppContext;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * Cycles the adapter off and back on, holding its thread until the adapter is on again.
 */
class BluetoothToggleRunnable implements Runnable {

    final OpenHealthService service;

    BluetoothToggleRunnable(OpenHealthService owner) {
        this.service = owner;
    }

    @Override
    public void run() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Context ctx = AppContext.getContext();

        final CountDownLatch latch = new CountDownLatch(1);
        BluetoothStateReceiver receiver = new BluetoothStateReceiver(this, btAdapter, latch);

        // Registered before disable() so the STATE_OFF broadcast that triggers re-enabling cannot
        // be missed.
        ctx.registerReceiver(receiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Turn the adapter off; the receiver turns it on again
        if (btAdapter.isEnabled()) {
            LOGGER.debug("BT adapter is enabled");
            boolean retVal = btAdapter.disable();
            LOGGER.debug("Disabling adapter: " + retVal);
        } else {
            // No STATE_OFF will come and there is no connection to force off, so leave the
            // adapter as the user set it and don't wait.
            LOGGER.debug("BT is disabled already");
            ctx.unregisterReceiver(receiver);
            return;
        }

        // don't quit until BT is back on
        LOGGER.debug("Waiting for latch");
        try {
            // An interrupt ends the wait early. The receiver is unregistered either way.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LOGGER.debug("Latch released");

        // Registered and unregistered on the same application context, which this requires.
        ctx.unregisterReceiver(receiver);
        LOGGER.debug("Receiver unregistered");
    }

    private static final Logger LOGGER = OpenHealthService.LOGGER;
}

/*
 * Watches adapter state broadcasts for BluetoothToggleRunnable and finishes the off-and-on toggle
 * that it starts. When the adapter reports off, this asks it to enable again. When it reports on,
 * this counts down the latch, which releases the runnable waiting on it. The turning-off and
 * turning-on states are only logged.
 */
package at.ac.valvorix.commons.openhealth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothToggleRunnable owner;
    final BluetoothAdapter adapter;
    final CountDownLatch latch;

    BluetoothStateReceiver(BluetoothToggleRunnable owner, BluetoothAdapter adapter, CountDownLatch latch) {
        this.owner = owner;
        this.adapter = adapter;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // The receiver is registered with a filter for just this action, but the check still
        // ignores any other intent it might get.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // If the extra is missing, the value is ERROR, which matches no case and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    LOGGER.debug("Bluetooth off");
                    // The result of enable() is only logged; the latch then waits for a later
                    // STATE_ON broadcast.
                    boolean retVal = this.adapter.enable();
                    LOGGER.debug("Enabling adapter: " + retVal);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    LOGGER.debug("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    LOGGER.debug("Bluetooth on");
                    // The latch is created with a count of one, so only the first STATE_ON
                    // releases it and any later one has no further effect.
                    this.latch.countDown();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    LOGGER.debug("Turning Bluetooth on...");
                    break;
            }
        }
    }

    private static final Logger LOGGER = OpenHealthService.LOGGER;
}

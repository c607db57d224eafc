package at.ac.valvorix.commons.openhealth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

/**
 * Waits for the adapter that EnableBluetoothListener switched on. Once it reports STATE_ON, the
 * receiver unregisters from the reader's activity and releases the listener's latch.
 */
class EnableBluetoothReceiver extends BroadcastReceiver {
    final EnableBluetoothListener listener;

    EnableBluetoothReceiver(EnableBluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            LOGGER.debug("Bluetooth on");
            listener.reader.activity.unregisterReceiver(this);
            listener.latch.countDown();
        }
    }

    private static final Logger LOGGER = OpenHealthServiceLibReader.logger;
}

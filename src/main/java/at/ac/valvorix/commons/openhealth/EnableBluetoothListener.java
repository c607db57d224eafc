/*
 * Handles the accepting answer of the enable-Bluetooth prompt. It registers an
 * EnableBluetoothReceiver on the reader's activity for adapter state changes, then asks the
 * adapter to switch on.
 */
package at.ac.valvorix.commons.openhealth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

class EnableBluetoothListener implements DialogInterface.OnClickListener {

    final OpenHealthServiceLibReader reader;
    final CountDownLatch latch;
    final BluetoothAdapter adapter;

    EnableBluetoothListener(final OpenHealthServiceLibReader owner, final CountDownLatch latch,
            final BluetoothAdapter adapter) {
        this.reader = owner;
        this.latch = latch;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The receiver is registered before enable() is called, so the state-change broadcast that
        // follows cannot be missed.
        BroadcastReceiver receiver = new EnableBluetoothReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        reader.activity.registerReceiver(receiver, filter);

        // enable() only starts switching on and returns at once; its result is just logged, and
        // finishing the step is left to the receiver.
        boolean retVal = this.adapter.enable();
        LOGGER.debug("Enabling adapter: " + retVal);
    }

    private static final Logger LOGGER = OpenHealthServiceLibReader.logger;
}

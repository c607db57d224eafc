/*
 * Handles cancellation of the enable-Bluetooth prompt by logging a warning and counting down the
 * shared latch. Anything awaiting that latch then goes on with Bluetooth still off.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

class BluetoothDeclineListener implements DialogInterface.OnCancelListener {

    final OpenHealthServiceLibReader reader;
    final CountDownLatch latch;

    BluetoothDeclineListener(final OpenHealthServiceLibReader owner, final CountDownLatch latch) {
        this.reader = owner;
        this.latch = latch;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        LOGGER.warn("Won't enable BT - will lead to connection issues");
        // Counting down on decline as well keeps a waiter on this latch from blocking forever.
        this.latch.countDown();
    }

    private static final Logger LOGGER = OpenHealthServiceLibReader.logger;
}

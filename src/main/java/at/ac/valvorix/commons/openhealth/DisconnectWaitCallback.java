/*
 * Counts down the given latch when run, letting whatever awaits it continue.
 */
package at.ac.valvorix.commons.openhealth;

import java.util.concurrent.CountDownLatch;

class DisconnectWaitCallback implements Runnable {

    final OpenHealthServiceLibReader reader;
    final CountDownLatch latch;

    DisconnectWaitCallback(final OpenHealthServiceLibReader owner, final CountDownLatch latch) {
        this.reader = owner;
        this.latch = latch;
    }

    @Override
    public void run() {
        // release whoever waits on the latch
        latch.countDown();
    }
}

/*
 * Starts GATT service discovery on the connection held by a ConnectionStateRunnable once bonding
 * has finished, logging the step first.
 */
package at.ac.valvorix.blereader.ble;

class BondCompleteRunnable implements Runnable {

    final ConnectionStateRunnable owner;
    BondCompleteRunnable(ConnectionStateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AsyncTaskBleReader.LOG.debug("Running on BOND complete runnable - discovering services");
        owner.gatt.discoverServices();
    }
}

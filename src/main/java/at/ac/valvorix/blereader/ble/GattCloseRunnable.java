/*
 * Disconnects and closes the reader's current GATT, then refreshes its device cache, in that
 * order.
 */
package at.ac.valvorix.blereader.ble;

class GattCloseRunnable implements Runnable {

    final AsyncTaskBleReader reader;
    GattCloseRunnable(AsyncTaskBleReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.gatt.disconnect();
        reader.gatt.close();
        reader.refreshDeviceCache(reader.gatt);
    }
}

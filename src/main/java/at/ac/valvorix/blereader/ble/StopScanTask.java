/*
 * Runs on the UI thread to end a search: it unregisters and drops the scanner's receiver, then
 * cancels discovery.
 */
package at.ac.valvorix.blereader.ble;

class StopScanTask implements Runnable {

    final BleDeviceScanner scanner;

    StopScanTask(BleDeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        // The null check lets a stop run more than once, as happens when a match and the finally
        // in ScanFuture.get both post one.
        if (null != this.scanner.receiver) {
            this.scanner.activity.unregisterReceiver(this.scanner.receiver);
            this.scanner.receiver = null;
            BleDeviceScanner.log.debug("Unregistered receiver because we stopped scanning for devices");
        }
        this.scanner.adapter.cancelDiscovery();
        BleDeviceScanner.log.debug("Stopping discovery of device {} /{}", this.scanner.targetAddress, this.scanner.namePattern);
    }

}

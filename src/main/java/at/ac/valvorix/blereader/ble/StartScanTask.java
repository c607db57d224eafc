/*
 * Runs on the UI thread to begin a search. It registers the scanner's receiver with its filter
 * before starting discovery, so the started and found broadcasts can reach it.
 */
package at.ac.valvorix.blereader.ble;

class StartScanTask implements Runnable {

        final BleDeviceScanner scanner;

        StartScanTask(BleDeviceScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void run() {
            BleDeviceScanner.log.debug("Starting classic BT discovery ");
            this.scanner.activity.registerReceiver(this.scanner.receiver, this.scanner.filter);
            BleDeviceScanner.log.debug("Registered receiver {}", System.identityHashCode(this.scanner.receiver));
            this.scanner.adapter.startDiscovery();
        }
    }

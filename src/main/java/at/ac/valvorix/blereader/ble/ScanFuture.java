/*
 * Presents a BleDeviceScanner's search as a Future. get starts the scan, blocks on the scanner's
 * latch, and stops the scan in a finally block before returning foundDevice. cancel stops the scan
 * and releases the latch, so a blocked get wakes and returns a null foundDevice. isDone reflects
 * only whether a device was found.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothDevice;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ScanFuture implements Future<BluetoothDevice> {

        final BleDeviceScanner scanner;
        boolean cancelled;

        ScanFuture(BleDeviceScanner scanner) {
            this.scanner = scanner;
            this.cancelled = false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            BleDeviceScanner.log.debug("cancelling BLE scanner: " + mayInterruptIfRunning);
            this.scanner.stopScan();
            this.scanner.foundLatch.countDown();
            this.cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            BleDeviceScanner.log.debug("isCancelled: " + this.cancelled);
            return cancelled;
        }

        @Override
        public boolean isDone() {
            BleDeviceScanner.log.debug("isDone: " + (null != this.scanner.foundDevice));
            // A cancel that found nothing leaves foundDevice null, so isDone then reports false.
            return null != this.scanner.foundDevice;
        }

        @Override
        public BluetoothDevice get() throws InterruptedException, ExecutionException {
            BleDeviceScanner.log.debug("get");
            // If a device was already found, get returns it at once without starting another scan.
            if( !isDone() ) {
                try {
                    if (this.scanner.startScan()) {
                        this.scanner.foundLatch.await();
                    }
                } catch (InterruptedException e) {
                    throw e;
                } finally {
                    // Runs on success, on interrupt and on any exception. After a match,
                    // DiscoveryReceiver has already posted a stop; StopScanTask skips the
                    // unregister once receiver is null.
                    this.scanner.stopScan();
                }
            }
            return this.scanner.foundDevice;
        }

        @Override
        public BluetoothDevice get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            BleDeviceScanner.log.debug("get device within " + timeout + " " + unit);
            if( !isDone() ) {
                try {
                    if (this.scanner.startScan()) {
                        // await(timeout, unit) returns false when time runs out. foundDevice then
                        // stays null, and that null is what this method returns.
                        this.scanner.foundLatch.await(timeout, unit);
                    }
                } catch (InterruptedException e) {
                    throw e;
                }finally {
                    this.scanner.stopScan();
                }
            }
            return this.scanner.foundDevice;
        }
    }

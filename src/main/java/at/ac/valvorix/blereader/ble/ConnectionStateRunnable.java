/*
 * Handles one GATT connection-state change by branching on the new state. On connect it reports to
 * listeners and, unless the reader task is cancelled or no longer running, starts service
 * discovery now or defers it until bonding completes. On a disconnect with status 133 while the
 * connection dialog is showing, it tears down both GATT handles and reconnects. Any other
 * disconnect reports to listeners, shows an error on failure, closes the GATT, shuts down the
 * worker and releases the bond latch.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

class ConnectionStateRunnable implements Runnable {

    /**
     * owner supplies the reader, the callback proxy and the retry counter; callback is what gets
     * passed to connectGatt when reconnecting.
     */
    final AsyncTaskBleReader.GattOperationCallback owner;
    final BluetoothGatt gatt;
    final int status;
    final int newState;

    final AsyncTaskBleReader.GattOperationCallback callback;

    ConnectionStateRunnable(AsyncTaskBleReader.GattOperationCallback owner, BluetoothGatt gatt, int status, int newState,
                            AsyncTaskBleReader.GattOperationCallback callback) {

        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
        this.callback = callback;
    }

    @Override
    public void run() {

        AsyncTaskBleReader.LOG.debug("onConnectionStateChange: " + gatt + " " + GattUtil.getStatusHuman(status) + " -> " +
                GattUtil.getConnectionStateHuman(newState));
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                owner.reader.analytics.sendEvent("BleReader", "gatt", "gatt_connect_success", null);
                AsyncTaskBleReader.LOG.debug("Connected to device " + gatt.getDevice() + ", Name: " + gatt.getDevice().getName());
                owner.reader.dispatchToListeners(3, gatt.getDevice(), status);
                //If the task has already been cancelled, don't start its execution
                if (owner.reader.isCancelled() || AsyncTask.Status.RUNNING != owner.reader.getStatus()) {
                    AsyncTaskBleReader.LOG.debug("Reader is already cancelled or finished - won't discover services");
                    // Closes and disconnects the GATT so that a connection made for a finished or
                    // cancelled reader is not left open.
                    gatt.close();
                    gatt.disconnect();
                } else {
                    owner.reader.updateDeviceTypeFromDevice(gatt.getDevice());
                    AsyncTaskBleReader.LOG.debug("Is bonding in progress: {}", owner.reader.bonding);
                    if(!owner.reader.bonding) {
                        AsyncTaskBleReader.LOG.debug("Discovering services");
                        if (!gatt.discoverServices()) {
                            AsyncTaskBleReader.LOG.warn("Couldn't start BLE service discovery - will close GATT");
                            gatt.close();
                            gatt.disconnect();
                        }
                    } else {
                        AsyncTaskBleReader.LOG.debug("Bonding is in progress - will discover services after it is complete");
                        // Stores a deferred action instead of discovering now; when it runs it
                        // calls discoverServices on this GATT, so discovery happens only after
                        // bonding.
                        owner.reader.onBondedAction = new BondCompleteRunnable(this);
                    }
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // Status 133 is retried only while the connection dialog is showing; once the
                // dialog is gone, the same status takes the normal disconnect path below.
                if(133 == status && owner.reader.isDialogShowing()) {
                    AsyncTaskBleReader.LOG.debug("detected GATT ERROR while connecting - retrying connection");
                    owner.reader.analytics.sendEvent("BleReader", "gatt", "gatt_connect_fail", null);
                    BluetoothDevice device = gatt.getDevice();
                    gatt.disconnect();
                    gatt.close();

                    // Both the GATT that reported the change and the reader's stored GATT are
                    // disconnected and closed before reconnecting, because the reader's field is
                    // about to be replaced.
                    owner.reader.gatt.disconnect();
                    owner.reader.gatt.close();

                    owner.reader.refreshDeviceCache(gatt);
                    // Reconnects without autoConnect, stores the new handle in reader.gatt, then
                    // lowers the owner's retry count by one.
                    owner.reader.gatt = device.connectGatt(owner.reader.activityRef.get(), false, callback);
                    --owner.maxRetries;
                } else {
                    owner.reader.dispatchToListeners(4, gatt.getDevice(), status);

                    // A non-success status shows the cancel error dialog and dismisses the
                    // connection dialog. If the dialog cannot be shown, message 103 goes to the
                    // reader's handler instead; a missing dialog is only logged.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        try {
                            owner.reader.showErrorDialog(ErrorDlg.DialogType.CANCEL);
                            owner.reader.dialog.dismiss();
                        } catch (IllegalStateException e) {
                            AsyncTaskBleReader.LOG.error("Couldn't show error dialog on unsuccessful GATT disconnect");
                            owner.reader.handler.sendEmptyMessage(103);
                        } catch (NullPointerException e) {
                            AsyncTaskBleReader.LOG.warn("No connection dialog to dismiss: " + e);
                        }
                    }

                    AsyncTaskBleReader.LOG.debug("We've disconnected GATT - closing it");
                    // The proxy hears about the disconnect before the GATT is closed and its cache
                    // refreshed.
                    owner.callbackProxy.onGattDisconnect(status);
                    gatt.close();
                    owner.reader.refreshDeviceCache(gatt);
                    try {
                        owner.reader.gattCallback.worker.shutdown();
                    } catch (NullPointerException npe) {
                        AsyncTaskBleReader.LOG.warn("onConnectionStateChange: No worker to shut down: " + npe);
                    }

                    // Releases whatever waits on the bond latch, so a pending bond wait does not
                    // outlive the connection.
                    owner.reader.bondLatch.countDown();
                    owner.addShutdownRunnable();
                }
                break;
            default:
                AsyncTaskBleReader.LOG.debug("onConnectionStateChange: " + GattUtil.getConnectionStateHuman(newState));
        }
    }
}

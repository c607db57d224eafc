/*
 * Runs a BLE read as an AsyncTask: onPreExecute resolves the Bluetooth adapter, cancels when
 * Bluetooth is off, registers a bond-state listener and can open a local GATT server that answers
 * time reads. doInBackground calls connect, which shows a dialog, optionally scans for the device,
 * posts the GATT connect to the UI thread and blocks on bondLatch. It then runs Runnables from
 * runnableQueue until readerState becomes FLY, which happens after 30 idle seconds or through
 * ShutdownRunnable. GattOperationCallback receives the platform GATT callbacks, snapshots
 * characteristic values, hands them to UI-thread tasks and starts queued GattOperations one at a
 * time. Each of these steps wakes the loop with a Runnable. The result list comes from the current
 * GattCallbackProxy, and cleanUp runs on both success and cancel.
 */
package at.ac.valvorix.blereader.ble;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import at.ac.valvorix.blereader.ble.util.BondRemover;
import at.ac.valvorix.blereader.ble.gatt.BaseAttribute;
import at.ac.valvorix.blereader.ble.gatt.C_00002a0f_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a14_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a2b_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.GattUtil;
import at.ac.valvorix.blereader.ble.gatt.S_00001805_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.operation.DisconnectGattOperation;
import at.ac.valvorix.blereader.ble.gatt.operation.EnableNotificationOperation;
import at.ac.valvorix.blereader.ble.gatt.operation.GattOperation;
import at.ac.valvorix.blereader.ble.gatt.operation.GattOperationException;
import at.ac.valvorix.blereader.ble.gatt.operation.ReadCharacteristicOperation;
import at.ac.valvorix.blereader.ble.gatt.operation.WriteCharacteristicOperation;

import app.analytics.Analytics;
import app.codec.HexUtil;
import app.ids.DebugFlags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTask that connects to a BLE device, runs the queued GATT operations and
 * returns the attributes read from the device.
 */
public class AsyncTaskBleReader extends AsyncTask<Describable.Labeled, Message, List<? extends BaseAttribute>>
        implements BondStateReceiver.BondStateListener, Describable
{

    /**
     * Shared by the whole file, including the nested GattOperationCallback and its runnables,
     * which log through this logger rather than their own.
     */
    static final Logger LOG = LoggerFactory.getLogger(AsyncTaskBleReader.class);
    /**
     * Read by doInBackground to fetch the result list and by ShutdownRunnable to reach the worker.
     * onBondStateChange also reads it: when it is non-null a completed bond only affects GATT
     * operations, and when it is null the bond releases bondLatch instead.
     */
    GattOperationCallback gattCallback;
    /**
     * Held weakly so the task does not keep the activity alive; the GATT callbacks below check
     * get() for null and drop the event in that case.
     */
    final WeakReference<Activity> activityRef;
    /**
     * Registered in onPreExecute only when the task is not already cancelled; cleanUp unregisters
     * it and sets it to null, so a repeated cleanUp skips the unregister.
     */
    private BondStateReceiver bondStateWatcher;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Delivers the device found by the BLE scan
     */
    Future<BluetoothDevice> scanFuture;
    /**
     * Set at the start of connect: MAC for a MacAddress target, DEVICE_TYPE for a BleDeviceType
     * target, otherwise NO_SCAN; it decides which filter the scanner gets.
     */
    ScanMode scanMode;
    /**
     * True between a BOND_NONE to BOND_BONDING transition and the end of that bonding attempt,
     * whether it succeeded or failed.
     */
    boolean bonding;
    /**
     * Disconnected and closed in cleanUp; when no scan was started, its device is the one whose
     * bond is removed on request.
     */
    BluetoothGatt gatt;
    /**
     * The dialog currently on screen; connect replaces it step by step (progress, bonded-device
     * selection, scanner) and dismisses it on timeouts.
     */
    DialogFragment dialog;
    /**
     * Never null after setReaderHints, which replaces a null or empty Bundle with a new one;
     * device-type hints are merged into it without overwriting keys the caller already set.
     */
    private Bundle hints = new Bundle();
    /**
     * Every Handler here receives its own Message per dispatch; cleanUp clears the list, so
     * notifications sent after cleanUp are only logged and dropped.
     */
    private final List<Handler> listeners = new ArrayList<>();
    /**
     * A Message obtained from this handler is handed to each dialog as its ARG_MSG argument.
     */
    Handler handler = new InitProgressDlgHandler(this);
    /**
     * Run from onBondStateChange right after a BOND_BONDING to BOND_BONDED transition, whether or
     * not a gattCallback exists.
     */
    Runnable onBondedAction;
    /**
     * A one-shot latch that connect recreates before each blocking wait, so a countDown only
     * releases the wait currently running; onBondStateChange counts it down when a bond fails, or
     * when it succeeds while no gattCallback exists.
     */
    CountDownLatch bondLatch;
    /**
     * Set from the first execute argument in doInBackground; its runtime type (MacAddress or
     * BleDeviceType) picks the connect path, and its describe() text feeds dialogs and scan
     * filters.
     */
    private Labeled target;
    /**
     * Starts as DEFAULT and changes from HINT_DEVICE_TYPE or from the device name; every change
     * merges that type's hints into the reader hints.
     */
    private BleDeviceType deviceType = BleDeviceType.DEFAULT;
    /**
     * FIFO queue drained on the background thread by doInBackground; GattOperationCallback offers
     * NoOp and Shutdown runnables here so the loop wakes up and its 30 s idle timer restarts.
     */
    public BlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<>();
    /**
     * Created in onPreExecute; start, success and cancel events are sent through it.
     */
    Analytics analytics;
    /**
     * WALK keeps doInBackground polling runnableQueue; FLY ends that loop, set on idle timeout,
     * interrupt, a failed connect or by ShutdownRunnable.
     */
    private ReaderState readerState = ReaderState.WALK;
    /**
     * Only opened when HINT_START_CTS is true; cleanUp closes it.
     */
    private BluetoothGattServer gattServer;


    /**
     * The activity is required because the dialogs, the system services and the UI-thread posts
     * all go through it.
     */
    public AsyncTaskBleReader(Activity activity)
    {
        LOG.debug("AsyncTaskBleReader constructor");
        if(activity == null)
        {
            throw new IllegalArgumentException("Must provide an activity to show progress of the BLE reader");
        }
        activityRef = new WeakReference<>(activity);
        LOG.info("Creating BLE reader version: 3.0.0" + (DebugFlags.ENABLED ? "(D)" : "(P)"));
    }

    /**
     * Runs on the UI thread before doInBackground. The order matters: the adapter lookup decides
     * cancellation, and the bond listener and GATT server are only set up when the task is still
     * running.
     */
    @Override
    protected void onPreExecute()
    {
        LOG.debug("onPreExecute");
        super.onPreExecute();
        // BLE setup
        bluetoothManager = (BluetoothManager) activityRef.get().getSystemService
                (Context.BLUETOOTH_SERVICE);
        // When getSystemService yields no manager the adapter stays null, which leads to the
        // cancel below.
        if(bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();

        // analytics
        analytics = Analytics.getInstance(activityRef.get());

        // check if BT is enabled and available
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            LOG.warn("BT not enabled or available - will cancel task");
            // Cancelling here does not stop doInBackground from being invoked; it sees
            // isCancelled, skips connecting, and AsyncTask then delivers the result to
            // onCancelled(result) instead of onPostExecute.
            cancel(true);
        }
        else
        {
            LOG.debug("BT enabled and available");
        }

        if (isCancelled())
        {
            LOG.warn("We have been cancelled before we could start reading from a device");
        }
        else
        {
            // Registering only for a running task means a cancelled task has a null watcher, which
            // cleanUp tolerates.
            bondStateWatcher = BondStateReceiver.register(activityRef.get(), this);
            LOG.debug("bond state listener registered");
        }

        // Reaching this branch implies an enabled adapter and therefore a non-null
        // bluetoothManager, which startCtsServer relies on.
        if (hints.getBoolean("HINT_START_CTS", false) && !isCancelled())
        {
            startCtsServer();
        }
    }

    /**
     * Must be called when ending the BleReader (on success/failure/cancel).
     * Independently of the HINT_BOND_REMOVE settings it will:<br/>
     * <ul>
     *     <li>Unregister watchers (bond state, etc)</li>
     *     <li>Remove listeners</li>
     *     <li>Perform GATT disconnect and close</li>
     * </ul>
     */
    private void cleanUp()
    {
        // Bond removal comes first because it needs scanFuture or gatt to find the device before
        // the GATT connection is closed; the watcher, the listeners, the GATT connection and the
        // server are released after it.
        LOG.debug("cleaning up");

        // remove the current bond (if requested)
        if(isBondRemoveRequested())
        {
            LOG.info("Caller requested to remove bond to currently used device");
            BluetoothDevice device = null;

            // Get device from ScanFuture object
            if (scanFuture != null)
            {
                if (scanFuture.isDone())
                {
                    LOG.debug("Getting device from ble scanner");
                    try
                    {
                        // The future is already done, so the 100 ms timeout only guards the call;
                        // an exceptional scan result lands in the catch and skips the removal.
                        device = scanFuture.get(100, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException | ExecutionException | TimeoutException e)
                    {
                        LOG.error("Got no device from finished BLE scanner (Will not remove bond): " + e);
                    }
                }
                else
                {
                    LOG.warn("Got no device from scanner - we may have been cancelled");
                }
            }
            // No scan - get BluetoothDevice from the Gatt object directly
            else if (gatt != null)
            {
                LOG.debug("Getting device directly from gatt object");
                device = gatt.getDevice();
            }

            if (device != null)
            {
                // remove the BT bond
                BondRemover.removeBond(device);
            }
        }

        // unregister broadcast listener
        if(bondStateWatcher != null)
        {
            bondStateWatcher.unregister(activityRef.get());
            bondStateWatcher = null;
        }

        LOG.debug("Removing all listeners");
        listeners.clear();

        // close GATT
        if(gatt != null)
        {
            try
            {
                // Disconnect and close are wrapped separately so that a failing disconnect still
                // lets close run.
                gatt.disconnect();
            }
            catch (Exception e)
            {
                LOG.error("Couldn't disconnect from GATT when cleaning up: "+e);
            }
            LOG.debug("onPostExecute: Closing GATT again - just to be sure");
            try
            {
                gatt.close(); // 'un-register' Gatt/application
            }
            catch (Exception e)
            {
                LOG.error("Couldn't close GATT when cleaning up: "+e);
            }
        }

        // close CTS server
        if(gattServer != null)
        {
            LOG.debug("cleanup: closing my own gatt server (CTS)");
            gattServer.close();
        }
    }

    /**
     * Shows the progress/selection dialog for the target, optionally scans for the device
     * and connects to it. Blocks until the connection is established or timed out.
     *
     * @return false if no connection could be established
     */
    private boolean connect()
    {
        // Blocks the background thread. Returns false when there is no device, when the task was
        // cancelled, or when the 400 s connect wait times out; otherwise it returns true, except
        // that an interrupted connect wait returns the result of the bond-creation wait.
        LOG.debug("connecting to: "+target);
        LOG.debug("Reader hints: "+hints);
        LOG.debug("isScan: "+isScanEnabled());

        Bundle progressArgs = new Bundle();

        BluetoothDevice device = null;
        // Reset first, so a target that is neither a MAC nor a device type scans without a filter.
        scanMode = ScanMode.NO_SCAN;

        // Is the target a specific MAC ?
        if(target instanceof MacAddress)
        {
            LOG.debug("We are connecting to a specific MAC");
            // describe() of a MacAddress target must be a valid address string for
            // getRemoteDevice; this device is used directly when scanning is off, and it stays the
            // fallback when a scan times out.
            device = bluetoothAdapter.getRemoteDevice(target.describe());
            // Resolving the type this early lets the progress dialog show the type and merges that
            // type's hints before the scan and autoconnect checks read them.
            updateDeviceTypeFromDevice(device);
            scanMode = ScanMode.MAC;
            // show 'Initializing reader' dialog while we wait for the device
            LOG.debug("Creating an InitProgressDlg");
            dialog = new InitProgressDlg();
            progressArgs.putString("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_DEVICE_ADDRESS", target.describe());
            progressArgs.putString("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_DEVICE_TYPE", deviceType.toString());
            progressArgs.putInt("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_TIMEOUT_S", 120);
            // The dialog gets a Message of the reader's handler as a Parcelable.
            progressArgs.putParcelable("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_MSG", handler.obtainMessage());
            dialog.setArguments(progressArgs);

            try
            {
                // show() can throw IllegalStateException when the activity has already saved its
                // state; the error is logged and connecting continues without the dialog.
                dialog.show(activityRef.get().getFragmentManager(), InitProgressDlg.class.getName());
            }
            catch (IllegalStateException e)
            {
                LOG.error("Couldn't show InitProgressDlg: "+e);
            }
            LOG.debug("showing InitProgressDlg "+hints);
        }
        else if(target instanceof BleDeviceType)
        {
            LOG.debug("We try to connect to a specific device type");
            scanMode = ScanMode.DEVICE_TYPE;

            // Bonded devices are matched by the type's name pattern; when none match, the
            // selection dialog is skipped and the scanner dialog follows directly.
            List<BluetoothDevice> devices = getBondedDevicesOfType((BleDeviceType) target);
            if (!devices.isEmpty())
            {
                // show a dlg with bonded devices of the type
                dialog = new SelectBondedDeviceDlg();
                progressArgs.putParcelableArray("at.ac.valvorix.blereader.ble.SelectBondedDeviceDlg.ARG_DEVICES",
                        devices.toArray(new BluetoothDevice[devices.size()]));
                progressArgs.putParcelable("at.ac.valvorix.blereader.ble.SelectBondedDeviceDlg.ARG_MSG", handler.obtainMessage());
                dialog.setArguments(progressArgs);
                dialog.show(activityRef.get().getFragmentManager(),
                        SelectBondedDeviceDlg.class.getName());
                LOG.debug("showing SelectBondedDeviceDlg: "+devices);

                // block until user makes a selection
                bondLatch = new CountDownLatch(1);
                try
                {
                    boolean timedOut = !bondLatch.await(400, TimeUnit.SECONDS);
                    if(timedOut)
                    {
                        LOG.warn("the user didn't select a bonded device within the timeout");
                        dialog.dismiss();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }

            // A task cancelled during the selection wait skips the scanner dialog here and,
            // further down, the whole connection attempt.
            if (!isCancelled())
            {
                // show BLE scan dialog
                LOG.debug("Creating a BLE Scanner Dialog");
                dialog = new BleScannerDlg();
                // progressArgs is the same Bundle that the selection dialog used, so its keys are
                // still present when the scanner dialog receives it.
                progressArgs.putString("at.ac.valvorix.blereader.ble.BleScannerDlg.ARG_DEVICE_TYPE", target.describe());
                progressArgs.putParcelable("at.ac.valvorix.blereader.ble.BleScannerDlg.ARG_MSG", handler.obtainMessage());
                dialog.setArguments(progressArgs);
                dialog.show(activityRef.get().getFragmentManager(), BleScannerDlg.class.getName());
                LOG.debug("showing BleScannerDlg "+hints);
            }
        }

        boolean success = true;

        // Scan to find the device, then connect to it
        if(!isCancelled())
        {
            // Scanning is on unless HINT_CONNECT_NOSCAN is true. Without a scan, a MAC target
            // connects to the getRemoteDevice result, while a device-type target has no device and
            // fails.
            if(isScanEnabled())
            {
                LOG.debug(String.format(Locale.US, "blocking until scan detects %s", target));
                BleDeviceScanner.ScannerBuilder scannerBuilder = new BleDeviceScanner
                        .ScannerBuilder(activityRef.get());

                switch(scanMode)
                {
                    case DEVICE_TYPE:
                        LOG.debug("Adding type filter: "+target);
                        // BleDeviceType.valueOf needs describe() to return an exact constant name;
                        // any other text throws IllegalArgumentException here.
                        scannerBuilder.setDeviceType(BleDeviceType.valueOf(target.describe()));
                        break;
                    case MAC:
                        LOG.debug("Adding MAC filter: " + target);
                        scannerBuilder.setAddress(target.describe());
                        break;
                    default:
                        break;
                }

                BleDeviceScanner scanner = scannerBuilder.build();
                scanFuture = scanner.getFuture();

                // wait for the device future to deliver us the BluetoothDevice
                try
                {
                    LOG.debug("Waiting for the future device - current device: "+device);
                    // Waits at most 61 s. On timeout or error, device keeps its earlier value: for
                    // a MAC target that is the getRemoteDevice result and connecting still goes
                    // ahead, for a device-type target it is null and connect returns false.
                    device = scanFuture.get(61, TimeUnit.SECONDS);
                    LOG.debug("Got device from scanner: "+device+" #"+System.identityHashCode(device));
                }
                catch (InterruptedException | ExecutionException | TimeoutException e)
                {
                    LOG.error("Couldn't get bt device through scan: " + e);
                }
            }
            else
            {
                LOG.debug("No scan - directly connecting to device");
            }

            if(device != null)
            {
                // connect to the device through a GATT object

                LOG.debug("Got device: " + device);

                // try figuring out the device type from the device name
                updateDeviceTypeFromDevice(device);

                boolean bondWaitTimeout = false;
                // Applies only to the ICON type on an API level M device whose release string is
                // exactly 6.0. createBond returns false when bonding cannot start, and then no
                // wait happens.
                if (BleDeviceType.ICON.equals(deviceType))
                {
                    // Android 6.0: create the bond programmatically and wait for it
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                            && Build.VERSION.RELEASE.trim().equals("6.0"))
                    {
                        LOG.info("iCON Android 6.0 programmatic bond creation workaround");
                        boolean createdBond = device.createBond();
                        if (createdBond)
                        {
                            bondLatch = new CountDownLatch(1);
                            try
                            {
                                LOG.debug("Bond creation initialized successfully - will wait for bond creation....");
                                // onBondStateChange releases this latch when bonding fails, or
                                // when it succeeds while no gattCallback exists yet; 400 s without
                                // either counts as a timeout.
                                bondWaitTimeout = !bondLatch.await(400, TimeUnit.SECONDS);
                                LOG.info("Bond creation timed out: " + bondWaitTimeout);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            LOG.warn("Couldn't initialize the creation of the bond programmatically - maybe we are bonded already");
                        }
                    }
                }


                // A new latch for the connect wait, so a countdown left over from the
                // bond-creation wait cannot end it early.
                bondLatch = new CountDownLatch(1);

                // make sure that background task stops in connect until connection is established
                boolean autoConnect = false;
                // An explicit HINT_AUTOCONNECT always wins. Otherwise autoConnect is true only
                // when no scan was done; for example, a MAC target with HINT_CONNECT_NOSCAN and no
                // autoconnect hint connects with autoConnect true.
                if (hints.containsKey("at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT"))
                {
                    autoConnect = hints.getBoolean("at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT");
                }
                else if(!isScanEnabled())
                {
                    autoConnect = true;
                }

                GattConnectRunnable gattConnectRunnable = new GattConnectRunnable(this, this, device, autoConnect);

                // The connect itself runs on the UI thread, posted after a 200 ms pause, while
                // this thread goes on to wait on bondLatch.
                sleepMillis(200);
                activityRef.get().runOnUiThread(gattConnectRunnable);

                try
                {
                    LOG.debug("Waiting for reader to connect");
                    // The connect counts as successful once bondLatch is released within 400 s. On
                    // timeout the dialog is replaced by a CONNECTION error dialog, and an existing
                    // gatt is closed on the UI thread.
                    boolean timedOut = !bondLatch.await(400, TimeUnit.SECONDS);
                    if(timedOut)
                    {
                        LOG.warn("timeout in reader occurred");
                        dialog.dismiss();
                        showErrorDialog(ErrorDlg.DialogType.CONNECTION);
                        if(gatt != null)
                        {
                            activityRef.get().runOnUiThread(new GattCloseRunnable(this));
                        }
                        success = false;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // an interrupted wait keeps the outcome of the bond creation wait
                    success = !bondWaitTimeout;
                }
            }
            else
            {
                LOG.warn("Got no device to connect to - same as timeout during connection");
                success = false;
            }
        }
        else
        {
            LOG.debug("Won't connect to device - we are already cancelled (selected already bonded device)");
            success = false;
        }
        return success;
    }

    /**
     * Scanning is the default when the hint is absent.
     */
    private boolean isScanEnabled()
    {
        return !hints.getBoolean("at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN",false);
    }

    /**
     * If you want to show a error dialog etc you should check if one is already visible...
     *
     * @return true if the current dialog is resumed
     */
    final boolean isDialogShowing()
    {
        return this.dialog != null && dialog.isResumed();
    }

    /**
     * Bond removal happens only on an explicit true hint; a missing key reads as false.
     */
    private boolean isBondRemoveRequested()
    {
        return hints != null && hints.getBoolean("at.ac.valvorix.blereader.ble.HINT_BOND_REMOVE",false);
    }

    /**
     * Answers read requests on the local GATT server by encoding the current time into the
     * requested characteristic on each request; the other callbacks only log and call super.
     * connectionState keeps the last newState reported.
     */
    private class ServerCallback extends BluetoothGattServerCallback
    {
        int connectionState = BluetoothGattServer.STATE_DISCONNECTED;

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic)
        {
            LOG.debug(String.format(Locale.US,
                    "GattServerCallback.onCharacteristicReadRequest: %s, %d, %d, %s",
                    device.getAddress(), requestId, offset,
                    GattUtil.getHumanReadable(characteristic.getUuid())));
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            // if characteristic is current time -> send current time to client
            if(characteristic.getUuid().equals(C_00002a2b_0000_1000_8000_00805f9b34fb.UUID))
            {
                LOG.debug("GattServerCallback.client tries to read current time");
                // A fresh GregorianCalendar per request, so every read returns the time of that
                // read rather than the time the server started.
                characteristic.setValue(C_00002a2b_0000_1000_8000_00805f9b34fb.encode(new GregorianCalendar(), 0));

                // The response carries the whole encoded value together with the offset of the
                // request.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                LOG.debug("GattServerCallback.Response (current time) sent to client: "
                        + HexUtil.toHex(characteristic.getValue()));
            }

            // local time information
            else if(characteristic.getUuid().equals(C_00002a0f_0000_1000_8000_00805f9b34fb.UUID))
            {
                LOG.debug("GattServerCallback.client tries to read local time information");
                characteristic.setValue(C_00002a0f_0000_1000_8000_00805f9b34fb.encode(new GregorianCalendar()));

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                LOG.debug("GattServerCallback.Response (local time) sent to client: "
                        + HexUtil.toHex(characteristic.getValue()));
            }

            // reference time information
            else if(characteristic.getUuid().equals(C_00002a14_0000_1000_8000_00805f9b34fb.UUID))
            {
                LOG.debug("GattServerCallback.client tries to read reference time information");
                GregorianCalendar gcal = new GregorianCalendar();
                characteristic.setValue(C_00002a14_0000_1000_8000_00805f9b34fb.encode());

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                LOG.debug("GattServerCallback.Response (reference time) sent to client: "
                        + HexUtil.toHex(characteristic.getValue()));
            }

            // unknown request to read
            else
            {
                // Unknown characteristics still get a reply, with status 133 and an empty payload,
                // so the request does not stay unanswered.
                gattServer.sendResponse(device, requestId, 133, offset, new byte[]{});
                LOG.error("GattServerCallback.Response GATT_ERROR - unknown characteristic");
            }

        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value)
        {
            LOG.debug("GattServerCallback.onCharacteristicWriteRequest: "+characteristic);
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                    responseNeeded, offset, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            LOG.debug(String.format(Locale.US,
                    "GattServerCallback.onConnectionStateChange: %s, status: %d, state: %d",
                    device, status, newState));
            super.onConnectionStateChange(device, status, newState);
            // Only newState is stored; the status argument is logged and not kept.
            this.connectionState = newState;
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor)
        {
            LOG.debug("GattServerCallback.onDescriptorReadRequest: "+descriptor);
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] value)
        {
            LOG.debug("GattServerCallback.onDescriptorWriteRequest: "+descriptor);
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                    responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
        {
            LOG.debug("GattServerCallback.onExecuteWrite: "+device);
            super.onExecuteWrite(device, requestId, execute);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu)
        {
            LOG.debug("GattServerCallback.onMtuChanged: "+device);
            super.onMtuChanged(device, mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status)
        {
            LOG.debug("GattServerCallback.onNotificationSent: "+device);
            super.onNotificationSent(device, status);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service)
        {
            LOG.debug(String.format(Locale.US,
                    "GattServerCallback.onServiceAdded: %s (Status: %d)",
                    GattUtil.getHumanReadable(service.getUuid()), status));
            super.onServiceAdded(status, service);
        }
    }

    /**
     * openGattServer may return null, and then no service is added and only an error is logged.
     * Otherwise one primary service with three read-only characteristics is published, and
     * ServerCallback computes their values on each read.
     */
    private void startCtsServer()
    {
        LOG.debug("Will start CTS Gatt server");
        BluetoothGattServerCallback serverCallback = new ServerCallback();
        gattServer = bluetoothManager.openGattServer(activityRef.get(), serverCallback);
        if(gattServer != null)
        {
            BluetoothGattService service = new BluetoothGattService(S_00001805_0000_1000_8000_00805f9b34fb.UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

            BluetoothGattCharacteristic currentTimeChar =
                    new BluetoothGattCharacteristic(C_00002a2b_0000_1000_8000_00805f9b34fb.UUID, BluetoothGattCharacteristic
                            .PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattCharacteristic localTimeChar =
                    new BluetoothGattCharacteristic(C_00002a0f_0000_1000_8000_00805f9b34fb.UUID, BluetoothGattCharacteristic
                            .PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattCharacteristic referenceTimeChar =
                    new BluetoothGattCharacteristic(C_00002a14_0000_1000_8000_00805f9b34fb.UUID,
                            BluetoothGattCharacteristic.PROPERTY_READ,
                            BluetoothGattCharacteristic.PERMISSION_READ);

            service.addCharacteristic(currentTimeChar);
            service.addCharacteristic(localTimeChar);
            service.addCharacteristic(referenceTimeChar);

            // addService completes asynchronously; its outcome arrives in
            // ServerCallback.onServiceAdded.
            gattServer.addService(service);
            LOG.debug("CTS Gatt server started");
        }
        else
        {
            LOG.error("Couldn't start CTS - no Gatt server available");
        }
    }

    /**
     * <p>Will always be called on UI thread after cancel has been called.</p>
     */
    @Override
    protected void onCancelled()
    {
        // cleanUp runs before the parent's onCancelled so the GATT connection, the receiver and
        // the listeners are released first.
        LOG.debug("onCancelled");

        cleanUp();

        // parent class cleanup
        super.onCancelled();
        analytics.sendEvent("BleReader", "reader_cancel", null, null);

    }

    public BleDeviceType getDeviceType()
    {
        return deviceType;
    }

    /**
     * UI thread
     * @param results the attributes read from the device
     */
    @Override
    protected void onPostExecute(List<? extends BaseAttribute> results)
    {
        // Listeners were already notified in doInBackground, before this cleanUp clears them.
        LOG.debug("onPostExecute");

        // cleanup
        cleanUp();

        // parent class cleanup
        super.onPostExecute(results);
        analytics.sendEvent("BleReader", "reader_success", null, null);
    }

    /**
     * Runs only when the type actually changed, compared by ordinal. Keys the reader hints already
     * contain are removed from a copy, so caller-set values win and the type's own Bundle stays
     * unchanged. Example: the reader hints hold HINT_AUTOCONNECT and the type's hints hold
     * HINT_AUTOCONNECT and K, so only K is added.
     */
    private void updateHintsForDeviceType(BleDeviceType previousType)
    {
        if(previousType.ordinal() != deviceType.ordinal())
        {
            LOG.info("updateDeviceType: NEW device type detected: "+previousType+" -> "+deviceType);
            LOG.info("current Reader hints: "+hints);
            LOG.info("device  Reader hints: "+deviceType.hints);

            // remove all keys that have already been set from device hints
            Bundle deviceHints = new Bundle(deviceType.hints);
            for(String key : deviceType.hints.keySet())
            {
                LOG.info("Key: "+key);
                if(hints.containsKey(key))
                {
                    LOG.info("Ignoring already set reader hint: "+key);
                    deviceHints.remove(key);
                }
            }
            LOG.info("Adding additional reader hints for device: "+deviceHints);

            // Add the hints specified for this device
            hints.putAll(deviceHints);
            LOG.info("Updated reader hints: "+hints);
        }
    }

    /**
     * A non-empty Bundle is kept by reference, so later type merges also write into the caller's
     * Bundle. Call this before execute, because onPreExecute and connect read the hints.
     */
    public void setReaderHints(Bundle hints)
    {
        LOG.info("setReaderHints: "+hints);

        if(hints == null || hints.isEmpty())
        {
            this.hints = new Bundle();
            return;
        }

        this.hints = hints;

        // If we already know the device name, we update the device type accordingly
        if(this.hints.containsKey("at.ac.valvorix.blereader.ble.HINT_DEVICE_NAME"))
        {
            // The name is applied first, so an explicit HINT_DEVICE_TYPE below overrides the type
            // derived from the name; the hints merged from the name's type then count as already
            // set.
            updateDeviceTypeFromName(this.hints.getString("at.ac.valvorix.blereader.ble.HINT_DEVICE_NAME"));
        }

        // figure out the device type
        if(this.hints.containsKey("at.ac.valvorix.blereader.ble.HINT_DEVICE_TYPE"))
        {
            String requestedDeviceType = this.hints.getString("at.ac.valvorix.blereader.ble.HINT_DEVICE_TYPE");
            LOG.debug("updateFieldsFromHints: The caller specified a specific device type: "
                    + requestedDeviceType);

            try
            {
                BleDeviceType previousType = deviceType;
                // An unknown type name throws here, and deviceType keeps the value it had before
                // this call.
                deviceType = BleDeviceType.valueOf(requestedDeviceType);
                updateHintsForDeviceType(previousType);
            }
            catch (IllegalArgumentException e)
            {
                LOG.error("updateFieldsFromHints: Illegal device type! Setting to generic! "+e);
            }
        }
    }

    public void addListener(Handler listener)
    {
        if(listener != null)
        {
            // Null handlers are ignored; adding the same handler twice means it receives every
            // message twice.
            listeners.add(listener);
        }
    }

    /**
     * arg1 of the message is set to -1.
     * @param messageId
     */
    public void notifyListeners(int messageId)
    {
        dispatchToListeners(messageId, null, -1);
    }

    /**
     * arg1 of the message is set to -1.
     * @param messageId
     * @param obj
     */
    public void notifyListenersWith(int messageId, Object obj)
    {
        dispatchToListeners(messageId, obj, -1);
    }

    public void dispatchToListeners(int messageId, Object obj, int arg1)
    {
        // Each listener obtains its own Message from its own Handler, because one Message instance
        // can be sent only once. obj is set only when non-null, and arg1 is always set.
        if(!listeners.isEmpty())
        {
            for (Handler listener : listeners)
            {
                Message msg = listener.obtainMessage(messageId);
                if(obj != null)
                {
                    msg.obj = obj;
                }

                msg.arg1 = arg1;
                msg.sendToTarget();
                LOG.debug("notifyListener: Caller notified about: "+messageId);
            }
        }
        else
        {
            LOG.warn("notifyListener: Dropping notification to caller on the floor: "+messageId);
        }
    }

    /**
     * Connects to the target and runs the queued runnables until the reader is done.
     * @param params the target to read from
     * @return the attributes read from the device, empty if none could be fetched
     */
    @Override
    protected List<? extends BaseAttribute> doInBackground(Labeled... params)
    {
        // Needs at least one argument; params[0] is read for logging before the cancellation
        // check.
        LOG.info(String.format(Locale.US, "executing %s with Hints: %s",params[0],hints.toString()));
        analytics.sendEvent("BleReader", "reader_start", null, null);

        // Everything here runs in the background

        if(!isCancelled())
        {
            this.target = params[0];
            // A successful connect leaves the state at WALK and enters the loop; a failed connect
            // sets FLY and skips straight to the notification and the result.
            readerState = connect() ? ReaderState.WALK : ReaderState.FLY;

            while(readerState != ReaderState.FLY)
            {
                try
                {
                    LOG.debug("doInBackground: waiting for next GATT operation response");
                    // Each Runnable runs on this background thread in queue order. Thirty seconds
                    // with nothing queued ends the read; every processNextOperation call that
                    // finds no operation in progress enqueues a NoOp, which restarts this wait.
                    Runnable r = runnableQueue.poll(30, TimeUnit.SECONDS);
                    if (r != null)
                    {
                        LOG.debug("doInBackground: Got GATT operation response will run runnable: "+r);
                        r.run();
                    }
                    else
                    {
                        LOG.debug("doInBackground: nothing more to do - quitting");
                        readerState = ReaderState.FLY;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // Restores the interrupt flag that the InterruptedException cleared, then ends
                    // the loop.
                    Thread.currentThread().interrupt();
                    readerState = ReaderState.FLY;
                }
            }
            LOG.debug("doInBackground: no more runnables");
        }

        // message 17: reading finished
        notifyListenersWith(17, deviceType);

        // fetch results
        List<? extends BaseAttribute> results = new ArrayList<>();
        try
        {
            // With no gattCallback this throws a NullPointerException, which lands in the catch so
            // the empty list is returned; with the default proxy the list is also empty.
            results = gattCallback.callbackProxy.getResult();
        }
        catch (Exception e)
        {
            // It may happen that we don't have a result object - this is just another safety net
            LOG.warn("doInBackground: Couldn't get the results "+e);
        }
        return results;
    }

    /**
     * Calls super, which in AsyncTask also invokes the no-argument onCancelled above, so cleanUp
     * and the analytics call run again; the null checks and the cleared listener list let that
     * second cleanUp skip part of the work.
     */
    @Override
    protected void onCancelled(List<? extends  BaseAttribute> result)
    {
        LOG.debug("onCancelled: "+result);
        cleanUp();
        super.onCancelled(result);
        analytics.sendEvent("BleReader", "reader_cancel", null, null);
    }

    boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        LOG.debug("refreshDeviceCache: Refreshing device cache (workaround for tangling BLE connections)");
        // Returns false when gatt is null or when the reflective call fails for any reason;
        // otherwise it returns the Boolean that refresh reports.
        boolean clearCacheResult = false;
        if(gatt != null)
        {
            try
            {
                // hidden API, called by reflection
                clearCacheResult = (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
            }
            catch (Exception localException)
            {
                LOG.error("An exception occurred while refreshing device: "+localException);
            }
        }
        else
        {
            LOG.debug("No GATT connection provided to refresh the device cache for - ignoring");
        }
        return clearCacheResult;
    }

    /**
     * An interrupt ends the sleep early and is only logged, so the caller continues after a
     * shorter pause.
     */
    private void sleepMillis(long duration)
    {
        LOG.debug("chill: {} ms",duration);
        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the adapter is null. Devices without a name and types without a
     * namePattern never match, so a type with no pattern selects no bonded device at all.
     */
    private List<BluetoothDevice> getBondedDevicesOfType(BleDeviceType deviceType)
    {
        List<BluetoothDevice> devicesOfType = new ArrayList<>();
        if(bluetoothAdapter != null)
        {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for(BluetoothDevice device : bondedDevices)
            {
                if( deviceType.namePattern != null
                        && device.getName() != null
                        && deviceType.namePattern.matcher(device.getName()).matches())
                {
                    devicesOfType.add(device);
                }
            }
        }
        LOG.debug("Got already bonding devices matching criteria: "+devicesOfType);
        return devicesOfType;
    }

    /**
     * A device with a null or empty name leaves deviceType and the hints unchanged.
     */
    void updateDeviceTypeFromDevice(BluetoothDevice device)
    {
        LOG.debug("updateDeviceType: "+device+" name: "+device.getName());
        // update the device type according to the scanned device
        if(!TextUtils.isEmpty(device.getName()))
        {
            updateDeviceTypeFromName(device.getName());
        }
    }

    /**
     * The previous type is captured so that updateHintsForDeviceType merges hints only when
     * fromDeviceName actually changed the type.
     */
    private void updateDeviceTypeFromName(String deviceName)
    {
        if (!TextUtils.isEmpty(deviceName))
        {
            BleDeviceType previousType = deviceType;
            deviceType = BleDeviceType.fromDeviceName(deviceName);
            updateHintsForDeviceType(previousType);
        }
    }

    /**
     * Uses target, so it may only be called after doInBackground has set it.
     */
    public void showErrorDialog(ErrorDlg.DialogType dialogType)
    {
        LOG.debug("Showing an error dialog "+dialogType+" for device: "+deviceType);
        DialogFragment error = new ErrorDlg();
        Bundle args = new Bundle();
        args.putString("ARG_DIALOG_TYPE", dialogType.toString());
        args.putString("ARG_DEVICE_MAC", target.describe());
        args.putString("ARG_DEVICE_TYPE", deviceType.toString());
        String callerPkg = activityRef.get().getComponentName().getPackageName();
        LOG.debug("showErrorDialog: Caller package: "+callerPkg);
        args.putString("ARG_CALLER_PKG", callerPkg);
        error.setArguments(args);

        // make sure we aren't showing two dialogs on top of each other

        FragmentManager fm = activityRef.get().getFragmentManager();

        Fragment existingErrorDialog = fm.findFragmentByTag(ErrorDlg.class.getName());
        // A new dialog is shown only when no ErrorDlg with the same tag is resumed, which prevents
        // two error dialogs from stacking.
        if (existingErrorDialog == null || !existingErrorDialog.isResumed())
        {
            try
            {
                error.show(fm, ErrorDlg.class.getName());
                LOG.debug("showErrorDialog: showing: "+dialogType);
            }
            catch (IllegalStateException e)
            {
                LOG.error("Couldn't show BleReader Error Message: "+e);
            }
        }
        else
        {
            LOG.warn("showErrorDialog: Another error DLG is currently visible - skipping dialog: "+dialogType);
        }
    }

    /**
     * Only three transitions matter: NONE to BONDING, BONDING to BONDED and BONDING to NONE. Any
     * other pair, such as a direct NONE to BONDED, only logs.
     */
    @Override
    public void onBondStateChange(int prevState, int newState)
    {
        LOG.debug("Bond state changed: "+ BondStateReceiver.bondStateName(prevState) +" -> "
                + BondStateReceiver.bondStateName(newState));
        if(prevState == BluetoothDevice.BOND_NONE && newState == BluetoothDevice.BOND_BONDING)
        {
            LOG.debug("We are just establishing a new bond...");
            bonding = true;
        }
        else if(prevState == BluetoothDevice.BOND_BONDING && newState == BluetoothDevice.BOND_BONDED)
        {
            LOG.debug("We've just established a BOND");
            bonding = false;

            // While GATT operations exist, the latch is left alone. For ICON, clearing the
            // in-progress flag makes setOperationInProgress start the next queued operation.
            if(gattCallback != null)
            {
                // iCON: once bonded, the pending gatt operation is treated as finished
                if(BleDeviceType.ICON.equals(deviceType))
                {
                    LOG.info("We finished bonding with iCON - forcing finish of gatt operation");
                    gattCallback.setOperationInProgress(false);
                }
                gattCallback.logLatestOperation();
            }
            else if(bondLatch != null)
            {
                LOG.warn("We've got a reader latch (we are waiting for a bond) - will release latch");
                // notify the main AsyncTask that we've established a BOND
                bondLatch.countDown();
            }

            // run a Runnable after bonding
            if(onBondedAction != null)
            {
                LOG.debug("Will run onBonded runnable");
                onBondedAction.run();
            }
        }
        else if(prevState == BluetoothDevice.BOND_BONDING && newState == BluetoothDevice.BOND_NONE)
        {
            bonding = false;
            // Releasing on a failed bond ends connect's wait early, and connect then treats it
            // like a completed wait rather than a timeout.
            if(bondLatch != null)
            {
                LOG.info("Releasing waiting for bond latch - bond NOT created");
                bondLatch.countDown();
            }
        }
    }

    /**
     * <p>Receives the GATT callbacks, hands them to the current {@link GattCallbackProxy}
     * on the UI thread and performs the queued {@link GattOperation}s one after the other.</p>
     */
    public static final class GattOperationCallback extends BluetoothGattCallback
    {
        /**
         * All {@link GattOperation}s added so far.
         */
        private final ArrayList<GattOperation> operations = new ArrayList<>();

        /**
         * Indicator whether an operation is currently in progress
         */
        private volatile boolean operationInProgress;

        /**
         * Index of the next {@link GattOperation} waiting to be executed.
         */
        private volatile int operationIndex = 0;

        /**
         * Set to 5 by the constructor; nothing in this class reads it.
         */
        int maxRetries;

        /**
         * This is the 'endpoint' of all Gatt callback, and therefore the one that actually
         * processes the responses coming in from the BLE device.
         */
        GattCallbackProxy callbackProxy = NoOpCallbackProxy.create(this);

        final AsyncTaskBleReader reader;

        /**
         * No {@link GattOperation}s are performed once this worker is shut down.
         */
        ExecutorService worker;

        /**
         * Adds a {@link Runnable} that, when reached, ends the reader loop if the worker is shut down.
         */
        public void addShutdownRunnable()
        {
            // The Runnable goes straight into the reader queue, so it may run before operations
            // queued earlier have finished.
            LOG.debug("addRunnableShutdownOperation");
            reader.runnableQueue.offer(new ShutdownRunnable());
        }

        private class ShutdownRunnable implements Runnable
        {
            @Override
            public void run()
            {
                LOG.debug("Runnable: RunnableShutDown");
                boolean workerIsShutDown;
                try
                {
                    // A null gattCallback or null worker throws a NullPointerException, and the
                    // catch treats that like a shut-down worker.
                    workerIsShutDown = reader.gattCallback.worker.isShutdown();
                }
                catch (NullPointerException e)
                {
                    LOG.debug("We can safely finish to wait for runnables, since we don't have a GattOperationWorker");
                    workerIsShutDown = true;
                }
                if (workerIsShutDown)
                {
                    LOG.debug("We can safely finish to wait for further runnables, since the GattOperationWorker is shut down");
                    reader.readerState = ReaderState.FLY;
                }
                else
                {
                    // The loop keeps waiting; it can still end through a later ShutdownRunnable or
                    // the 30 s idle timeout.
                    LOG.debug("Won't finish to wait for runnables, since the GattOperationWorker is still operational (pending GATT operations)");
                }
            }

            @Override
            public String toString()
            {
                return "Shutdown @"+hashCode();
            }
        }

        /**
         * Logs the index of the latest operation.
         */
        public void logLatestOperation()
        {
            LOG.debug("Latest Gatt operation {} out of {}", operationIndex, operations.size());
        }

        public AsyncTaskBleReader getReader()
        {
            return reader;
        }


        /**
         * The reader is needed for its runnableQueue, hints, activity and state.
         */
        GattOperationCallback(AsyncTaskBleReader reader)
        {
            this.reader = reader;
            this.maxRetries = 5;
        }



        /**
         * Lets the given proxy handle all responses to Gatt operations.<br/>
         * The proxy gets the current reader hints and the Gatt object.
         * @param newProxy
         */
        final synchronized void setCallbackProxy(GattCallbackProxy newProxy, BluetoothGatt gatt)
        {
            // Hints are set before proxy(gatt) so the new proxy already has them when it starts;
            // it receives the reader's own Bundle, not a copy.
            LOG.debug("Setting callback proxy: "+newProxy.getClass());
            this.callbackProxy = newProxy;
            this.callbackProxy.setHints(reader.hints);
            this.callbackProxy.proxy(gatt);
        }

        private synchronized void addOperation(GattOperation operation)
        {
            LOG.debug("addGattOperation: "+operation);
            // Null operations are ignored; any other operation is appended and started at once if
            // nothing is in progress.
            if(operation != null)
            {
                operations.add(operation);
                processNextOperation();
            }
        }

        synchronized void setOperationInProgress(boolean inProgress)
        {
            LOG.debug("setGattOperationInProgress: {}",inProgress);
            this.operationInProgress = inProgress;
            // Clearing the flag starts the next operation. Setting it to true, as
            // processNextOperation does, cannot recurse because the check below fails.
            if(!operationInProgress)
            {
                processNextOperation();
            }
        }

        /**
         * Loads a new Runnable into the reader queue.<br/>
         * Will take the next operation from the ArrayList and start executing it,
         * unless another operation is in progress or no further operations are available.<br/>
         */
        public synchronized void processNextOperation()
        {
            // Runs at most one operation per call. Only callback operations set the in-progress
            // flag, so after a non-callback operation the next one waits for the next trigger.
            // Example: two operations, index 0: a callback operation 0 is performed and the index
            // becomes 1, and operation 1 starts after setOperationInProgress(false).
            LOG.debug("nextGattOperation - is currently an operation in progress: {}",operationInProgress);
            if (!operationInProgress)
            {
                // wake up the reader loop
                addNoOpRunnable();
                // get the next operation delegate
                if (operationIndex >= 0 && operationIndex < operations.size())
                {
                    LOG.debug(String.format(Locale.US, "offering nextGattOperation %d/%d to worker",
                            operationIndex, operations.size() - 1));
                    if(worker != null && !worker.isShutdown())
                    {
                        GattOperation operation = operations.get(operationIndex);
                        LOG.debug("Will execute gatt operation: " + operation);
                        if(operation.isCallbackOperation())
                        {
                            setOperationInProgress(true);
                        }
                        try
                        {
                            operation.perform();
                            // Advanced only after perform succeeds; on GattOperationException the
                            // index stays, so the same operation is attempted again on the next
                            // trigger.
                            operationIndex++;
                            LOG.debug("Increased gatt operation index to: {}", operationIndex);
                        }
                        catch (GattOperationException e)
                        {
                            LOG.error("Couldn't run a Gatt operation: {}: {}", operation.toString(), e.getMessage());
                        }
                    }
                    else
                    {
                        LOG.warn("nextGattOperation: Worker is already shut down - won't execute any more GATT operations");
                    }
                }
                else
                {
                    LOG.debug("nextGattOperation: no more operations available");
                }
            }
            else
            {
                LOG.debug("Ignoring request - another Gatt operation is already in progress");
            }
        }

        private class NoOpRunnable implements Runnable
        {
            /**
             * The creation time makes each NoOp distinguishable in the logs.
             */
            final long createdAt = System.currentTimeMillis();

            @Override public void run()
            {
                LOG.debug("Runnable: NOOP @ {}",createdAt);
            }

            @Override public String toString()
            {
                return "NOOP "+createdAt+" @"+hashCode();
            }
        }

        /**
         * Adds a Runnable that does nothing to the reader queue, so the waiting reader
         * loop wakes up.
         *
         * <p>Runnables, once added, will be executed in the ORDER they have been submitted.</p>
         */
        public void addNoOpRunnable()
        {
            LOG.debug("addRunnableNoOp");
            reader.runnableQueue.offer(new NoOpRunnable());
        }

        /**
         * Steps back to the last performed operation and performs it again, unless an
         * operation is still in progress.
         */
        public synchronized void retryCurrentOperation()
        {
            LOG.debug("repeatGattOperation");
            if (!operationInProgress)
            {
                // Steps back to the last performed operation. Example: index 3 becomes 2, and
                // operation 2 runs again; at index 0 the clamp keeps 0, so operation 0 runs.
                operationIndex--;
                // Make sure we never drop below zero!
                operationIndex = operationIndex < 0 ? 0 : operationIndex;
                processNextOperation();
            }
            else
            {
                LOG.warn("Current GATT operation is still in progress - skipping next");
            }
        }

        // Gatt callbacks are handed on to the UI thread

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic)
        {
            // A snapshot of UUID, properties, permissions and value, so the UI-thread task sees
            // the value from this callback even if the platform characteristic object changes
            // again before the task runs.
            BluetoothGattCharacteristic rawCopy = new BluetoothGattCharacteristic(characteristic
                    .getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            rawCopy.setValue(characteristic.getValue());

            LOG.debug("ATBR.onCChanged - Raw copy: "+System.identityHashCode(rawCopy)
                            +" -> "+HexUtil.toHex(rawCopy.getValue()));

            // With no activity the event is dropped, so the proxy never sees it.
            Activity activity = reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new
                        CharacteristicChangedTask(this, gatt, rawCopy));
            }
        }

        /**
         * Callback for Characteristic read op.
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status)
        {
            // The snapshot is taken the same way as in onCharacteristicChanged, so the value stays
            // fixed until the UI-thread read task runs.
            BluetoothGattCharacteristic rawCopy = new BluetoothGattCharacteristic(characteristic
                    .getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            rawCopy.setValue(characteristic.getValue());

            LOG.debug("ATBR.onCRead - Raw copy: "
                    +System.identityHashCode(rawCopy)+" -> "+HexUtil.toHex(rawCopy.getValue()));

            Activity activity = reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new CharacteristicReadTask(this, gatt,
                        rawCopy, status));
            }
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status)
        {
            // The snapshot is taken the same way as in onCharacteristicChanged, so the value stays
            // fixed until the UI-thread write task runs.
            BluetoothGattCharacteristic rawCopy = new BluetoothGattCharacteristic(characteristic
                    .getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            rawCopy.setValue(characteristic.getValue());

            LOG.debug("ATBR.onCWrite - Raw copy: "
                    +System.identityHashCode(rawCopy)+" -> "+HexUtil.toHex(rawCopy.getValue()));

            Activity activity = reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new CharacteristicWriteTask(this, gatt,
                        rawCopy, status));
            }
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Activity activity = this.reader.activityRef.get();
            if (activity != null)
            {
                // The ConnectionStateRunnable receives this callback twice, once in each of its
                // two callback parameters.
                activity.runOnUiThread(new ConnectionStateRunnable(this, gatt,
                        status, newState, this));
            }
        }

        @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status)
        {
            Activity activity = this.reader.activityRef.get();
            if (activity != null)
            {
                // Descriptors are passed on as they are, without a snapshot.
                activity.runOnUiThread(new DescriptorReadRunnable(this, gatt,
                        descriptor, status));
            }
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status)
        {
            Activity activity = this.reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new DescriptorWriteRunnable(this, gatt,
                        descriptor, status));
            }
        }

        @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // RSSI results only reach the log; nothing is posted or proxied.
            LOG.debug("onReadRemoteRssi: "+gatt+" rssi: "+rssi+" status: "+GattUtil.getStatusHuman(status));
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            Activity activity = this.reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new ReliableWriteCallback(this, gatt, status));
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            LOG.debug("onServicesDiscovered: "+gatt+" "+GattUtil.getStatusHuman(status));
            // The super call comes first, and the ServicesDiscoveredRunnable then runs on the UI
            // thread with the status.
            super.onServicesDiscovered(gatt, status);
            Activity activity = this.reader.activityRef.get();
            if (activity != null)
            {
                activity.runOnUiThread(new ServicesDiscoveredRunnable(this, status,
                        gatt, this));
            }
        }

        /**
         * Adds an operation that reads the given characteristic of the given service.
         * @param gatt
         * @param serviceUUID
         * @param characteristicUUID
         */
        public void addReadOperation(BluetoothGatt gatt, UUID serviceUUID, UUID
                characteristicUUID)
        {
            LOG.debug(String.format(Locale.US,"addReadOperation: %s @ %s @ %s",
                    GattUtil.getHumanReadable(characteristicUUID),
                    GattUtil.getHumanReadable(serviceUUID),gatt));

            // The GATT, the service and the characteristic must each be present; a missing step is
            // logged and no operation is queued, so nothing will trigger a callback for it.
            if(gatt != null)
            {
                BluetoothGattService gattService = gatt.getService(serviceUUID);
                if(gattService != null)
                {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic( characteristicUUID);
                    if(characteristic != null)
                    {
                        ReadCharacteristicOperation readOperation = new
                                ReadCharacteristicOperation(gatt, characteristic);
                        addOperation(readOperation);
                    }
                    else
                    {
                        LOG.error("addReadOperation: Cannot add read operation: characteristic not " +
                                "found: "+GattUtil.getHumanReadable(characteristicUUID));
                    }
                }
                else
                {
                    LOG.error("addReadOperation: Cannot add read operation: service not found: "+
                            GattUtil.getHumanReadable(serviceUUID));
                }
            }
            else
            {
                LOG.error("addReadOperation: Cannot add read operation, since no GATT is provided");
            }
        }

        public void addWriteOperation(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID,
                                      byte[] newValue)
        {
            LOG.debug(String.format(Locale.US,"addWriteOperation: %s @ %s @ %s: %s",
                    GattUtil.getHumanReadable(characteristicUUID),
                    GattUtil.getHumanReadable(serviceUUID),gatt, HexUtil.toHex(newValue)));
            // Uses the same lookup chain as addReadOperation; newValue is given to the operation
            // only after the characteristic is found.
            if(gatt != null)
            {
                BluetoothGattService gattService = gatt.getService(serviceUUID);
                if(gattService != null)
                {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
                    if(characteristic != null)
                    {
                        WriteCharacteristicOperation writeOperation = new
                                WriteCharacteristicOperation(gatt, characteristic, newValue);
                        addOperation(writeOperation);
                    }
                    else
                    {
                        LOG.error("addWriteOperation: Cannot add write operation: characteristic not " +
                                "found: "+GattUtil.getHumanReadable(characteristicUUID));
                    }
                }
                else
                {
                    LOG.error("addWriteOperation: Cannot add write operation: service not found: "+
                            GattUtil.getHumanReadable(serviceUUID));
                }
            }
            else
            {
                LOG.error("addWriteOperation: Cannot add write operation, since no GATT is provided");
            }
        }

        /**
         *
         * @param serviceUUID
         * @param enable
         */
        public void addNotificationOperation(BluetoothGatt gatt, UUID serviceUUID, UUID
                characteristicUUID, boolean enable)
        {
            LOG.debug(String.format(Locale.US,"addNotificationOperation: %s @ %s @ %s : %b",
                    GattUtil.getHumanReadable(characteristicUUID),
                    GattUtil.getHumanReadable(serviceUUID),gatt,enable));
            // Uses the same lookup chain as addReadOperation; enable decides whether the operation
            // turns notifications on or off.
            if(gatt != null)
            {
                BluetoothGattService gattService = gatt.getService(serviceUUID);
                if(gattService != null)
                {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic( characteristicUUID );
                    if(characteristic != null)
                    {
                        EnableNotificationOperation enableNotificationOp = new
                                EnableNotificationOperation(gatt, characteristic, enable);
                        addOperation(enableNotificationOp);
                    }
                    else
                    {
                        LOG.error("addEnableNotificationOperation: Cannot add EnableNotification operation: characteristic not " +
                                "found: "+GattUtil.getHumanReadable(characteristicUUID));
                    }
                }
                else
                {
                    LOG.error("addEnableNotificationOperation: Cannot add EnableNotification operation: service not found: "
                            + GattUtil.getHumanReadable(serviceUUID));
                }
            }
            else
            {
                LOG.error("addEnableNotificationOperation: Cannot add EnableNotification operation, since no GATT is provided");
            }
        }

        /**
         *
         * @param gatt
         */
        public void addDisconnectOperation(BluetoothGatt gatt)
        {
            LOG.debug(String.format(Locale.US,"addDisconnectGattOperation: %s ",gatt));
            if(gatt != null)
            {
                // The disconnect is queued behind pending operations, while the shutdown Runnable
                // goes to the reader queue at once and ends the loop only if the worker is shut
                // down when it runs.
                addOperation(new DisconnectGattOperation(gatt));
                addShutdownRunnable();
            }
            else
            {
                LOG.error("addDisconnectGattOperation: Cannot add disconnect operation, since no GATT is provided");
            }
        }

    }

    /**
     * Reader will be kept alive as long as there are GATT operations that need processing/completing.
     */
    private enum ReaderState
    {
        /**
         * Reader will continue to wait for Runnables (expects more Gatt operations)
         */
        WALK,

        /**
         * Reader will not wait further for Runnables.
         */
        FLY
    }

    /**
     * Chosen in connect from the target type; NO_SCAN scans without a filter when scanning is
     * enabled.
     */
    enum ScanMode
    {
        NO_SCAN, MAC, DEVICE_TYPE
    }

    /**
     * The device-specific handler of GATT responses. setCallbackProxy calls setHints and then
     * proxy(gatt), the UI-thread tasks deliver the callbacks, and doInBackground reads getResult
     * at the end.
     */
    public interface GattCallbackProxy
    {
        List<? extends BaseAttribute> getResult();

        void setHints(Bundle hints);

        void proxy(BluetoothGatt gatt);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onReliableWriteCompleted(BluetoothGatt gatt, int status);

        void onGattDisconnect(int status);
    }

    /**
     * The default proxy, used until a real one is set: every callback is only logged, and
     * getResult is empty, which is also what doInBackground returns in that case.
     */
    private final static class NoOpCallbackProxy implements GattCallbackProxy
    {
        private final static Logger LOG = LoggerFactory.getLogger(NoOpCallbackProxy.class);
        private final GattOperationCallback callback;

        private NoOpCallbackProxy(GattOperationCallback callback)
        {
            this.callback = callback;
        }

        public static GattCallbackProxy create(GattOperationCallback callback)
        {
            // A new instance per GattOperationCallback, bound to that callback.
            return new NoOpCallbackProxy(callback);
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac)
        {
            LOG.warn("onCharacteristicChanged: "+gatt+" characteristic: "+GattUtil.getHumanReadable(charac.getUuid()));
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status)
        {
            LOG.warn("onCharacteristicRead: "+gatt+" characteristic: "+GattUtil.getHumanReadable
                    (characteristic.getUuid())+" status: "+GattUtil.getStatusHuman(status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status)
        {
            LOG.warn("onCharacteristicWrite: "+gatt+" characteristic: "+GattUtil.getHumanReadable
                    (characteristic.getUuid())+" status: "+GattUtil.getStatusHuman(status));
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            LOG.warn("onDescriptorRead: "+gatt+" descriptor: "+GattUtil.getHumanReadable(descriptor.getUuid())+
                    " status: "+GattUtil.getStatusHuman(status));
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            LOG.warn("onDescriptorWrite: "+gatt+" descriptor: "+GattUtil.getHumanReadable(descriptor.getUuid())+
                    " status: "+GattUtil.getStatusHuman(status));
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            LOG.warn("onReliableWriteCompleted: "+gatt+" status: "+GattUtil.getStatusHuman(status));
        }

        @Override public void proxy(BluetoothGatt gatt)
        {
            LOG.error("proxy in NOOP Reader: "+gatt);
        }

        @Override public void onGattDisconnect(int status)
        {
            // nothing to do
        }

        public List<? extends BaseAttribute> getResult()
        {
            // An immutable empty list, so the caller of doInBackground's result cannot add to it.
            return Collections.emptyList();
        }

        @Override public void setHints(Bundle hints)
        {
            // Logged as an error because a NoOp proxy is not expected to receive hints; the hints
            // are not stored.
            LOG.error("setting reader hints in NOOP reader: "+hints);
        }
    }

}

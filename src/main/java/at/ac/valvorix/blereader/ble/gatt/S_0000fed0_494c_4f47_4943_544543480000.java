package at.ac.valvorix.blereader.ble.gatt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.LayoutIds;
import app.ids.StringIds;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader;
import at.ac.valvorix.blereader.ble.util.StableDetector;

public class S_0000fed0_494c_4f47_4943_544543480000 implements AsyncTaskBleReader.GattCallbackProxy, StableDetector.StableListener {
    public static final String READABLE = "*Beurer AS80 Activity Tracker*";
    public static final UUID UUID = java.util.UUID.fromString("0000fed0-494c-4f47-4943-544543480000");
    final static Logger LOG = LoggerFactory.getLogger(S_0000fed0_494c_4f47_4943_544543480000.class);

    // Proprietary Bluetooth Gatt Standards identifiers
    public static final String MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_SLEEP_HISTORY = "MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_SLEEP_HISTORY";
    public static final String MDC_DEV_SPEC_PROFILE_VND_BEURER_STEP_TARGET_DAILY = "MDC_DEV_SPEC_PROFILE_VND_BEURER_STEP_TARGET_DAILY";
    public static final String MDC_DEV_PROFILE_VND_BEURER_STEP_HISTORY_ENTRY = "MDC_DEV_PROFILE_VND_BEURER_STEP_HISTORY_ENTRY";
    public static final String MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_ACTIVITY_HISTORY_DAYS = "MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_ACTIVITY_HISTORY_DAYS";

    /* *************************
     *
     * WORKFLOW STATEMENT
     *
     * The reading is hidden behind a cancelable progress dialog which is dismissed once the
     * gatt disconnects or a stable reading arrives.
     *
     */

    /* *************************
     *
     * ACTIVITY HISTORY POLLING
     *
     *
     * This reads the settings of the AS80 and then reads the step history back for the number
     * of days the device reports.
     *
     */

    /**
     * Number of historical days reported by the device settings.
     */
    private int mCountStepHistory;

    /**
     * Index of the historical day currently being read.
     */
    private int mCurrentStepHistory;

    /**
     * Handles notifications of the step history characteristic. Each received entry is passed to
     * the listeners; then the next historical day is requested, or a disconnect is queued once
     * all days have been read.
     *
     * - read settings
     * - based on settings, read the number of past days
     * - for each day d:
     *  - write that day to the step history characteristic
     *  - receive the historical value as a notification
     */
    private class CharacteristicChangedTask implements Runnable {
        private final BluetoothGattCharacteristic characteristic;
        private final String humanName;

        public CharacteristicChangedTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The task runs later from the reader's queue, so the UUID, properties, permissions
            // and value are copied now instead of being read from the callback's object when run()
            // executes.
            this.characteristic = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            this.characteristic.setValue(characteristic.getValue());
            humanName = GattUtil.getHumanReadable(characteristic.getUuid());

            LOG.debug("onCharacteristicChanged: " + gatt + " characteristic: " + humanName);
        }

        @Override
        public void run() {
            // Only step-history notifications are handled here. Other changed characteristics are
            // logged in the constructor and otherwise ignored.
            if (C_0000fed1_494c_4f47_4943_544543480000.UUID.equals(characteristic.getUuid())) {
                LOG.debug("Got a activity history entry");
                CompoundNumberAttribute attr = C_0000fed1_494c_4f47_4943_544543480000.process(characteristic);
                mParent.getReader().notifyListenersWith(12, attr);
                // Days are requested as indexes 0 to mCountStepHistory-1. For example, with a
                // count of 3, days 0, 1 and 2 are written, and the entry for day 2 queues the
                // disconnect instead of another write.
                if (mCurrentStepHistory < mCountStepHistory-1) {
                    LOG.debug("Triggering the reading for the next historical day");
                    mCurrentStepHistory++;
                    // The day index is sent as a single byte, so only its low 8 bits go out. For
                    // example, 300 is sent as 44 and 128 as -128.
                    mParent.addWriteOperation(mGatt.get(), UUID, C_0000fed1_494c_4f47_4943_544543480000.UUID, new byte[] {(byte)mCurrentStepHistory});
                } else {
                    LOG.debug("Read all days of historical data");
                    mParent.addDisconnectOperation(mGatt.get());
                }
            }
        }

        @Override
        public String toString() {
            return humanName + " has changed @ " + this.hashCode();
        }
    }

    private class CharacteristicReadTask implements Runnable {
        private final BluetoothGattCharacteristic characteristic;
        private final BluetoothGatt gatt;
        private final String humanName;
        private final int status;

        public CharacteristicReadTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            this.characteristic = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            this.characteristic.setValue(characteristic.getValue());
            this.gatt = gatt;
            this.humanName = GattUtil.getHumanReadable(this.characteristic.getUuid());
            this.status = status;

            LOG.debug("CharacteristicRead: {}", humanName);
        }

        @Override
        public void run() {
            LOG.debug("onCharacteristicRead: " + gatt + " characteristic: " + humanName + " status: " + GattUtil.getStatusHuman(status));
            // Status decides how the operation queue moves on. Success handles the value and then
            // advances, 133 repeats the same operation, and anything else advances without
            // handling the value.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS: {
                    // These checks are independent ifs. A characteristic matches at most one UUID,
                    // and the queue is still advanced once at the end.
                    if (C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
                        NumberAttribute result = C_00002a19_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Battery level: " + result);
                        mParent.getReader().notifyListenersWith(12, result);
                    }
                    if (C_00002a23_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
                        ByteArrayAttribute result = C_00002a23_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("SystemID : " + result);
                        LOG.error("We actually would like to use 2a25 serial number - as specified");
                        mParent.getReader().notifyListenersWith(12, result);
                    }
                    if (C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
                        StringAttribute result = C_00002a25_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Serial : " + result);
                        mParent.getReader().notifyListenersWith(12, result);
                    }
                    if (C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
                        StringAttribute result = C_00002a29_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Manufacturer: " + result);
                        mParent.getReader().notifyListenersWith(12, result);
                    }
                    /* settings status read */
                    if (C_0000fed2_494c_4f47_4943_544543480000.UUID.equals(characteristic.getUuid())) {
                        CompoundNumberAttribute result = C_0000fed2_494c_4f47_4943_544543480000.process(characteristic);
                        LOG.debug("AS80 Status: " + result);
                        mParent.getReader().notifyListenersWith(12, result);
                        // If the key is missing, or the count is zero or negative, no step history
                        // is requested. The queue then simply continues with whatever is left.
                        boolean historyQueued = false;
                        if (result.containsKey(MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_ACTIVITY_HISTORY_DAYS)) {
                            mCountStepHistory = result.getValue(MDC_DEV_SPEC_PROFILE_VND_BEURER_COUNT_ACTIVITY_HISTORY_DAYS).intValue();
                            if (mCountStepHistory > 0) {
                                /* write the initial values and activate the notification observer */
                                mCurrentStepHistory=0;
                                // Notifications are enabled before the first day is written, so
                                // the notification carrying that day's entry is not missed.
                                mParent.addNotificationOperation(mGatt.get(), UUID, C_0000fed1_494c_4f47_4943_544543480000.UUID, true);
                                mParent.addWriteOperation(mGatt.get(), UUID, C_0000fed1_494c_4f47_4943_544543480000.UUID, new byte [] {(byte)mCurrentStepHistory});
                                historyQueued = true;
                            }
                        }
                        // With HINT_DISCONNECT_NO_WAIT the disconnect follows the settings read,
                        // unless the history walk queues its own disconnect after the last day.
                        if (mHintDisconnectNoWait && !historyQueued) {
                            mParent.addDisconnectOperation(mGatt.get());
                        }
                    }
                    mParent.processNextOperation();
                    break;
                }
                // No value is reported for this attempt. The same read is issued again rather than
                // skipped.
                case 133: {
                    // retry the current operation
                    mParent.retryCurrentOperation();
                    break;
                }
                // A failed read produces no attribute for listeners, but the remaining operations
                // still run.
                default: {
                    if (mHintDisconnectNoWait && C_0000fed2_494c_4f47_4943_544543480000.UUID.equals(characteristic.getUuid())) {
                        mParent.addDisconnectOperation(mGatt.get());
                    }
                    mParent.processNextOperation();
                }
            }

        }

        @Override
        public String toString() {
            return humanName + " has been read @ " + this.hashCode();
        }


    }

    /**
     * Readings collected by this reader.
     */
    private final List<NumberAttribute> mWeightReadings = new ArrayList<NumberAttribute>();

    /**
     * WeakReference handle to the {@BluetoothGatt} handle we are working with.
     */
    private WeakReference<BluetoothGatt> mGatt;

    /**
     * Hints
     *
     */
    private boolean mHintDisconnectNoWait = false;

    /**
     * Reference to the Activity this reader is attached to
     *
     */
    private final WeakReference<Activity> mActivity;

    private DialogFragment mProgressDialog;

    /**
     * Reference to the base handle
     */
    final AsyncTaskBleReader.GattOperationCallback mParent;

    public S_0000fed0_494c_4f47_4943_544543480000(AsyncTaskBleReader.GattOperationCallback parent, Activity activity) {
        LOG.debug("Creating AS80 Activity Tracker Reader");
        this.mActivity = new WeakReference<Activity>(activity);
        this.mParent = parent;
    }

    /**
     * Include a reading with more ease off of the stack.
     *
     * Note: a message with code 12 will be sent out for every new reading we add here!
     *
     * @param reading
     */
    private void addWeight(NumberAttribute reading) {
        LOG.debug("Adding weight reading: " + reading);
        if (reading != null) {
            mWeightReadings.add(reading);
            mParent.getReader().notifyListenersWith(12, reading);
        }
    }

    /**
     * Boilerplate to get a AS80 activity tracker handle up and running
     *
     * @param parent the parent reader
     * @param activity the parent activity (used for various callbacks and display functionalities)
     * @return the proxy for an activity tracker reader
     */
    public static AsyncTaskBleReader.GattCallbackProxy create(AsyncTaskBleReader.GattOperationCallback parent,
                                           Activity activity) {
        return new S_0000fed0_494c_4f47_4943_544543480000(parent, activity);
    }

    /**
     * Progress dialog shown to the user while the AS80 is being read. Since we don't really know
     * of the progress, the user can only wait or cancel the dialog.
     */
    public static final class BeurerAS80Dialog extends DialogFragment {
        /**
         * The timeout is 30000 ms, so it fires 30 s after the last tickle.
         */
        private static final long WATCHDOG_TIMEOUT = 30000;
        private static final int WHAT_WATCHDOG_TIMEOUT = 1;
        private Handler mWatchDog;

        /**
         * Reference to the {@S_0000fed0_494c_4f47_4943_544543480000} that is reading.
         */
        WeakReference<S_0000fed0_494c_4f47_4943_544543480000> mReader;

        public static BeurerAS80Dialog newInstance(S_0000fed0_494c_4f47_4943_544543480000 reader) {
            BeurerAS80Dialog dialog = new BeurerAS80Dialog();
            dialog.mReader = new WeakReference<S_0000fed0_494c_4f47_4943_544543480000>(reader);
            return dialog;
        }

        /**
         * Pending timeouts are removed before a new one is posted, so at most one timeout message
         * is outstanding. Each call restarts the full 30 s.
         */
        private void tickleDog() {
            LOG.debug("tickleDog");
            if (mWatchDog != null) {
                mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
                mWatchDog.sendEmptyMessageDelayed(WHAT_WATCHDOG_TIMEOUT, WATCHDOG_TIMEOUT);
            } else {
                LOG.debug("No dog to tickle ...");
            }
        }

        @Override
        public void onCancel(android.content.DialogInterface dialog) {
            LOG.debug("We are being cancelled");
            // Cancelling only sends code 7 to the listeners. No disconnect is queued here.
            if (this.mReader != null && this.mReader.get() != null) {
                this.mReader.get().mParent.getReader().notifyListeners(7);
            }
            super.onCancel(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LOG.debug(".onCreateDialog");

            final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

            LayoutInflater li = getActivity().getLayoutInflater();
            View view = li.inflate(LayoutIds.generic_ble_reader_dlg, null);
            b.setView(view);

            b.setTitle(StringIds.device_type_beurer_as80);
            b.setCancelable(true);
            // The handler must exist before tickleDog(), otherwise that call only logs and no
            // timeout is armed.
            this.mWatchDog = new BeurerAs80WatchdogHandler(this);
            this.tickleDog();
            return b.create();
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            LOG.debug("dismiss dialog - cancel watchdog");
            // This stops the pending timeout message, so a dismissed dialog does not trigger the
            // watchdog later.
            mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
            super.onDismiss(dialog);
        }
    }

    private void showProgressDialog(boolean start) {
        LOG.debug("showing progress dialog in weight reader: " + start);

        if (start) {
            // Each start creates a new dialog and replaces the stored reference. A stop only
            // dismisses the most recent one.
            final Activity activity = mActivity.get();
            if (activity != null) {
                mProgressDialog = BeurerAS80Dialog.newInstance(this);
                mProgressDialog.show(activity.getFragmentManager(), BeurerAS80Dialog.class.getName());
            }
        } else {
            // A stop before any start does nothing.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public List<? extends BaseAttribute> getResult() {
        return mWeightReadings;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Work is queued on the reader instead of being done inside the GATT callback. The queue
        // is advanced later by the task itself.
        mParent.getReader().runnableQueue.offer(new CharacteristicChangedTask(gatt, characteristic));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The queue is advanced in CharacteristicReadTask.run(), not here.
        mParent.getReader().runnableQueue.offer(new CharacteristicReadTask(gatt, characteristic, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LOG.debug("onCharacteristicWrite: " + gatt + " characteristic: " + GattUtil.getHumanReadable(characteristic.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        // Writes advance the queue whatever the status. A failed day-index write therefore brings
        // no notification, and the history walk stops there.
        mParent.processNextOperation();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LOG.debug("onDescriptorRead: " + gatt + " descriptor: " + GattUtil.getHumanReadable(descriptor.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        // The queue advances regardless of status.
        mParent.processNextOperation();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LOG.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: " + GattUtil.getHumanReadable(descriptor.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        // This includes the descriptor write that enables step-history notifications. The queue
        // advances regardless of status.
        mParent.processNextOperation();
    }

    @Override
    public void onGattDisconnect(int status) {
        LOG.debug("onGattDisconnect: " + GattUtil.getStatusHuman(status));
        // A disconnect closes the progress dialog but leaves collected readings and history
        // counters in place.
        showProgressDialog(false);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LOG.debug("onReliableWriteCompleted: " + gatt + " status: " + GattUtil.getStatusHuman(status));
        mParent.processNextOperation();
    }

    /**
     * When the AS80 tracker publishes a stable reading, we store it with a callback to the listeners.
     *
     * We also unregister the notification, queue a disconnect and dismiss the progress dialog.
     *
     * @param reading the stable attribute
     */
    @Override
    public void onStable(BaseAttribute reading) {
        LOG.debug("onStable: " + reading);

        // The reading must be a NumberAttribute or the cast throws. A null reading is not stored,
        // but code 11 is still sent.
        addWeight((NumberAttribute) reading);
        mParent.getReader().notifyListeners(11);

        // ok, if the gatt is still here, unregister from the service
        if (mGatt != null) {
            mParent.addNotificationOperation(mGatt.get(), S_0000fed0_494c_4f47_4943_544543480000.UUID, C_00002b01_0000_1000_8000_00805f9b34fb.UUID, false);
            mParent.addDisconnectOperation(mGatt.get());
        }
        showProgressDialog(false);
    }

    /**
     * This handles the AS80 fitness tracker as follows;
     *
     * - read battery, system id, manufacturer, settings
     * - add disconnect operation if HINT_DISCONNECT_NO_WAIT was set
     *
     * @param gatt
     *
     */
    @Override
    public void proxy(BluetoothGatt gatt) {
        LOG.debug("Start reading AS80");
        // This is set before any operation is queued, because the queued tasks look the connection
        // up through mGatt.
        this.mGatt = new WeakReference<BluetoothGatt>(gatt);

        // The dialog is shown before the reads are queued, so it is up before any result can
        // arrive.
        showProgressDialog(true);
        mParent.addReadOperation(gatt, S_0000180f_0000_1000_8000_00805f9b34fb.UUID, C_00002a19_0000_1000_8000_00805f9b34fb.UUID);
        mParent.addReadOperation(gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a23_0000_1000_8000_00805f9b34fb.UUID);
        mParent.addReadOperation(gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a29_0000_1000_8000_00805f9b34fb.UUID);

        // The settings read decides whether step history is fetched. The history operations are
        // only queued once its result is handled.
        mParent.addReadOperation(gatt, S_0000fed0_494c_4f47_4943_544543480000.UUID, C_0000fed2_494c_4f47_4943_544543480000.UUID);

        // The disconnect is queued when the settings result is handled, after any history
        // operations.
        if (mHintDisconnectNoWait) {
            LOG.debug("Will disconnect right after talking to the device. HINT_DISCONNECT_NO_WAIT was set TRUE");
        }

        LOG.debug("added all gatt operations to internal queue");
    }

    @Override
    public void setHints(Bundle hints) {
        LOG.debug("Setting reader hints for AS80 reader");
        if (hints != null) {
            // A missing key means false. Null hints leave the previous value unchanged.
            mHintDisconnectNoWait = hints.getBoolean("HINT_DISCONNECT_NO_WAIT", false);
        }
    }

}

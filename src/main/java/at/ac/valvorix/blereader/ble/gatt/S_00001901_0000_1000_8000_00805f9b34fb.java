/*
 * Reads a BLE weight-scale service. When proxy receives a connected gatt, it shows a progress
 * dialog and queues reads of battery level, serial number and manufacturer on the parent's
 * operation queue. It then enables weight notifications on the same queue. GATT callbacks are
 * copied into Runnable tasks and offered to the parent reader's runnableQueue: read tasks parse
 * the values, pass them to listeners and advance the queue, while change tasks feed weights to a
 * StableDetector and post progress. When the detector reports a stable value, onStable stores it
 * as the result, turns notifications off, queues a disconnect and hides the dialog. The dialog's
 * watchdog cancels the session after a minute without progress.
 */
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
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattCallbackProxy;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattOperationCallback;
import at.ac.valvorix.blereader.ble.util.StableDetector;
import at.ac.valvorix.blereader.ble.util.StableDetector.StableListener;
import app.ids.DialogIds;
import app.ids.LayoutIds;
import app.ids.StringIds;

/**
 * Reader for the Wahoo weight scale service: reads battery level and device
 * information and collects weight notifications until a stable value is found.
 */
public class S_00001901_0000_1000_8000_00805f9b34fb implements GattCallbackProxy, StableListener {

    public static final String READABLE = "*Wahoo Weight Service*";

    static final Logger LOG = LoggerFactory.getLogger(S_00001901_0000_1000_8000_00805f9b34fb.class);
    /**
     * This field shadows java.util.UUID inside the class, which is why the initializer uses the
     * fully qualified name. It is also the service UUID passed to both notification operations.
     */
    public static final UUID UUID = java.util.UUID.fromString("00001901-0000-1000-8000-00805f9b34fb");

    /**
     * This is the result list that getResult hands out. It is filled only by addWeight, which is
     * called from onStable, so it normally holds one stable weight per session.
     */
    private final List<NumberAttribute> mWeightReadings = new ArrayList<>();

    /**
     * When set, a disconnect operation is queued right after the initial
     * GATT operations
     */
    private boolean mHintDisconnectNoWait = false;

    /**
     * This is null until proxy runs, which is why onStable checks it before queuing operations. It
     * is a weak reference, so the reader does not keep the connection object reachable.
     */
    private WeakReference<BluetoothGatt> mGatt;

    /**
     * This class is the parent in the gatt operation processing
     */
    final GattOperationCallback mParent;

    /**the context we are triggered from*/
    private final WeakReference<Activity> mActivity;

    /**
     * A new dialog is assigned each time showProgressDialog(true) runs, and only the latest one is
     * dismissed on false.
     */
    WahooScaleDialog mWahooProgressDialog;

    /**class takes care of detecting stable values*/
    private final StableDetector mStableDetection;

    /**
     * The progress dialog for one reading session. Each weight notification resets its watchdog,
     * and cancelling the dialog, by the user or by timeout, tells listeners and queues a
     * disconnect.
     */
    public static final class WahooScaleDialog extends DialogFragment{

        /*message IDs for inter-thread communication*/
        private static final int WHAT_WATCHDOG_TIMEOUT = 1;

        /**watchdog timeout*/
        private static final long WATCHDOG_TIMEOUT = 60 * 1000L;
        /**
         * The watchdog is created in onCreateDialog, so progress and onDismiss depend on the
         * dialog having been created first.
         */
        private Handler mWatchDog;

        /**
         * The first progress call switches the text and shows the bar; later calls only advance
         * the bar.
         */
        private boolean inProgress = false;

        TextView mText;
        private ProgressBar mProgress;

        /**
         * Set only by newInstance. It is weak and null-checked in onCancel, so a cancel after the
         * reader is gone only closes the dialog.
         */
        WeakReference<S_00001901_0000_1000_8000_00805f9b34fb> mReader;

        /**
         * The reader is attached through a factory rather than a constructor argument, because a
         * DialogFragment must keep a no-argument constructor.
         */
        public static WahooScaleDialog newInstance(S_00001901_0000_1000_8000_00805f9b34fb reader){
            WahooScaleDialog rc = new WahooScaleDialog();
            rc.mReader = new WeakReference<>(reader);
            return rc;
        }

        /**
         * Each call pushes the watchdog deadline back and moves the bar by exactly one, so the bar
         * counts the weight notifications received.
         */
        final void progress(){
            LOG.debug(".progress");
            tickleDog();
            if (! inProgress){
                inProgress = true;
                mText.setText(StringIds.wahoo_dlg_in_progress);
                mProgress.setVisibility(View.VISIBLE);
            }
            mProgress.incrementProgressBy(1);
        }

        /**
         * restarts watchdog checking. this will cancel the reading process and close the dialog after a certain timespan if nothing has happened
         */
        private void tickleDog(){
            LOG.debug("tickleDog");
            // The pending timeout is removed before a new one is posted, so at most one is queued
            // and every call restarts the full 60 second window.
            mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
            mWatchDog.sendEmptyMessageDelayed(WHAT_WATCHDOG_TIMEOUT, WATCHDOG_TIMEOUT);
        }

        @Override
        public void onCancel(DialogInterface di){
            LOG.debug("Wahoo: We are being cancelled");
            // Reached when the user backs out or the watchdog calls cancel(). It notifies
            // listeners with code 7, queues a disconnect and then advances the parent queue so
            // that operation gets processed.
            final S_00001901_0000_1000_8000_00805f9b34fb reader = mReader != null ? mReader.get() : null;
            if (reader != null) {
                reader.mParent.getReader().notifyListeners(7);
                reader.mParent.addDisconnectOperation(reader.mGatt.get());
                reader.mParent.processNextOperation();
            }
            super.onCancel(di);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LOG.debug(".onCreateDialog");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // The parent is null because the AlertDialog supplies the container for the inflated
            // view.
            View v = inflater.inflate(LayoutIds.wahoo_dlg, null);
            mText = (TextView) v.findViewById(DialogIds.wahoo_dlg_txt);
            mProgress = (ProgressBar) v.findViewById(DialogIds.wahoo_dlg_progress);
            builder.setView(v);
            builder.setTitle(StringIds.wahoo_dlg_title);
            // Being cancelable routes the back button through onCancel, so a user abort also
            // disconnects.
            builder.setCancelable(true);
            // The no-argument Handler binds to the looper of the thread running onCreateDialog, so
            // timeouts are handled on that thread.
            mWatchDog = new Handler(){
                @Override
                public void handleMessage(Message msg){
                    switch(msg.what){
                        case WHAT_WATCHDOG_TIMEOUT:
                            LOG.error("WATCHDOG TIMEOUT - being cancelled");
                            // cancel() goes through onCancel, so a timeout takes the same
                            // disconnect path as a user cancel.
                            WahooScaleDialog.this.getDialog().cancel();

                            break;
                    }
                }
            };
            // The watchdog is armed at creation, so the dialog closes after 60 seconds even if no
            // weight notification ever arrives.
            tickleDog();
            Dialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface di){
            LOG.debug("dismiss dialog - cancel watchdog");
            // Dropping the pending timeout on dismiss keeps the handler from calling getDialog()
            // on a dialog that is already gone.
            mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
            super.onDismiss(di);
        }
    }

    /**
     * The StableDetector receives this object as its listener, which is how onStable gets called
     * back. The activity is held weakly so the reader does not keep it alive.
     */
    public S_00001901_0000_1000_8000_00805f9b34fb(GattOperationCallback parent, Activity context){
        LOG.debug("Creating Wahoo Weight Scale Reader");
        mActivity = new WeakReference<>(context);
        mParent = parent;
        mStableDetection = new StableDetector(this);
    }

    /**
     * Null readings are ignored. Any other reading is stored as a result and sent to listeners
     * with code 12.
     */
    private void addWeight(NumberAttribute reading){
        LOG.debug("Adding weight reading: " + reading);
        if (reading != null){
            mWeightReadings.add(reading);
            mParent.getReader().notifyListenersWith(12, reading);
        }
    }

    public static GattCallbackProxy create(GattOperationCallback parent, Activity context){
        return new S_00001901_0000_1000_8000_00805f9b34fb(parent, context);
    }

    /**
     * When true, a new dialog is created and shown on each call, provided the activity still
     * exists. When false, only the most recently created dialog is dismissed, if any.
     */
    private void showProgressDialog(boolean isVisible){
        LOG.debug("showing progress dialog in weight reader: "+ isVisible);
        if (isVisible){
            // No dialog is shown once the activity is gone.
            final Activity activity = mActivity.get();
            if (activity != null) {
                mWahooProgressDialog = WahooScaleDialog.newInstance(this);
                mWahooProgressDialog.show(activity.getFragmentManager(), WahooScaleDialog.class.getName());
            }
        }else{
            if (mWahooProgressDialog!=null)
                mWahooProgressDialog.dismiss();

        }
    }

    @Override
    public List<? extends BaseAttribute> getResult() {
        return mWeightReadings;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        /*queue for later processing*/
        mParent.getReader().runnableQueue.offer(new CharacteristicChangedTask(gatt, characteristic));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        /*queue for later processing*/
        mParent.getReader().runnableQueue.offer(new CharacteristicReadTask(gatt, characteristic, status));

    }

    /**
     * Called when a characteristic write has completed
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LOG.debug("onCharacteristicWrite: " + gatt + " characteristic: " + GattUtil.getHumanReadable(characteristic.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        // This reader writes nothing itself, so write completions only advance the queue.
        mParent.processNextOperation();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LOG.debug("onDescriptorRead: " + gatt + " descriptor: " + GattUtil.getHumanReadable(descriptor.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        mParent.processNextOperation();

    }

    /**
     * Called when a descriptor write has completed
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LOG.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: " + GattUtil.getHumanReadable(descriptor.getUuid()) + " status: " + GattUtil.getStatusHuman(status));
        mParent.processNextOperation();
    }

    /**
     * Called when the GATT connection has been closed; hides the progress dialog
     *
     * @param status the disconnect result
     */
    @Override
    public void onGattDisconnect(int status) {
        LOG.debug("onGattDisconnect: " + GattUtil.getStatusHuman(status));
        // Hiding the dialog here also removes its watchdog timeout through onDismiss.
        showProgressDialog(false);
    }

    /**
     * Called when a reliable write has completed
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LOG.debug("onReliableWriteCompleted: " + gatt + " status: " + GattUtil.getStatusHuman(status));
        mParent.processNextOperation();
    }

    @Override
    public void onStable(BaseAttribute stableValue) {
        LOG.debug("onStable: " + stableValue);
        // The cast relies on the detector only being fed NumberAttribute values, which is what
        // CharacteristicChangedTask schedules.
        addWeight((NumberAttribute)stableValue);
        /*being done*/
        mParent.getReader().notifyListeners(11);
        // Notifications are turned off before the disconnect is queued, so no further readings
        // arrive while the link closes. If proxy never ran, nothing is queued.
        if(mGatt != null){
            //prevent further notifications
            mParent.addNotificationOperation(mGatt.get(), UUID, C_00002b01_0000_1000_8000_00805f9b34fb.UUID, false);
            mParent.addDisconnectOperation(mGatt.get());
        }
        showProgressDialog(false);
    }

    /**
     * Process a proper connection. Time to talk to the device!
     */
    @Override
    public void proxy(BluetoothGatt gatt) {
        LOG.debug("Start reading wahoo scale");
        // The gatt is stored before anything is queued, because onStable and onCancel later queue
        // their operations against it.
        mGatt = new WeakReference<>(gatt);
        showProgressDialog(true);

        // battery level
        mParent.addReadOperation(gatt, S_0000180f_0000_1000_8000_00805f9b34fb.UUID, C_00002a19_0000_1000_8000_00805f9b34fb.UUID);

        // serial number and manufacturer
        mParent.addReadOperation(gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a25_0000_1000_8000_00805f9b34fb.UUID);
        mParent.addReadOperation(gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a29_0000_1000_8000_00805f9b34fb.UUID);

        // Also enable notifications
        mParent.addNotificationOperation(gatt, UUID, C_00002b01_0000_1000_8000_00805f9b34fb.UUID,
                true);

        // optionally disconnect right after the queued operations
        if (mHintDisconnectNoWait){
            LOG.debug("Will disconnect right after talking to the device. HINT_DISCONNECT_NO_WAIT was set TRUE");
            mParent.addDisconnectOperation(gatt);
        }
        LOG.debug("added all gatt operations to internal queue");
    }

    /**
     * Set Reader Hints. Specifically listening here for HINT_DISCONNECT_NO_WAIT to be set TRUE or FALSE
     */
    @Override
    public void setHints(Bundle hints){
        LOG.debug("Setting reader hints for weight scale reader");
        // Null hints keep the previous setting. A bundle without the key resets it to false.
        if (hints != null){
            mHintDisconnectNoWait = hints.getBoolean("HINT_DISCONNECT_NO_WAIT", false);
        }
    }

    /**
     * Processes weight measurements
     */
    class CharacteristicChangedTask implements Runnable{

        private final BluetoothGattCharacteristic characteristic;
        private final String humanName;
        private final BluetoothGatt gatt;
        final S_00001901_0000_1000_8000_00805f9b34fb reader = S_00001901_0000_1000_8000_00805f9b34fb.this;

        public CharacteristicChangedTask(BluetoothGatt gatt, BluetoothGattCharacteristic charR){
            // The uuid, properties, permissions and value are copied into a fresh characteristic.
            // Later changes to the callback's object then do not alter what this task processes.
            characteristic = new BluetoothGattCharacteristic(charR.getUuid(), charR.getProperties(), charR.getPermissions());
            characteristic.setValue(charR.getValue());
            humanName = GattUtil.getHumanReadable(charR.getUuid());
            this.gatt = gatt;
            LOG.debug("onCharacteristicChanged: " + gatt + " characteristic: " + humanName);
        }

        @Override
        public void run(){
            // Changes to any other characteristic are ignored and do not advance the operation
            // queue.
            if (C_00002b01_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())){
                LOG.info("Got a weight reading");
                final NumberAttribute weight = C_00002b01_0000_1000_8000_00805f9b34fb.process(characteristic);
                /*pass to stable detection*/
                mStableDetection.scheduleUpdate(weight);
                final Activity activity = mActivity.get();
                // The progress update is skipped once the activity is gone.
                if (activity != null) {
                    activity.runOnUiThread(new WahooProgressRunnable(this));
                }
            }
        }

        @Override
        public String toString(){
            // This text only serves logging and queue debugging; the hash code tells apart tasks
            // for the same characteristic.
            return humanName + " has changed @ " + this.hashCode();
        }
    }


    /** Processes characteristic reads*/
    private class CharacteristicReadTask implements Runnable{

        private final BluetoothGattCharacteristic characteristic;
        private final String humanName;
        private final BluetoothGatt gatt;
        private final int status;

        public CharacteristicReadTask(BluetoothGatt gatt, BluetoothGattCharacteristic charR, int status){
            // The same snapshot as in the change task, taken at callback time.
            characteristic = new BluetoothGattCharacteristic(charR.getUuid(), charR.getProperties(), charR.getPermissions());
            characteristic.setValue(charR.getValue());
            humanName = GattUtil.getHumanReadable(charR.getUuid());
            this.gatt = gatt;
            this.status = status;
            LOG.debug("onCharacteristicRead: " + gatt + " characteristic: " + humanName);
        }

        @Override
        public void run(){
            LOG.debug("onCharacteristicRead: " + gatt + " characteristic: " + humanName + " status: " + GattUtil.getStatusHuman(status));
            // On success, each UUID check is independent, and only the matching branch parses and
            // notifies with code 12. Status 133 retries the current operation without advancing.
            // Any other status skips the failed read and moves on.
            switch(status){
                case BluetoothGatt.GATT_SUCCESS:
                    if (C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())){
                        final NumberAttribute batteryLevel = C_00002a19_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Battery level: " + batteryLevel);
                        mParent.getReader().notifyListenersWith(12, batteryLevel);
                    }
                    if(C_00002a23_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())){
                        final ByteArrayAttribute systemId = C_00002a23_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("SystemID : " + systemId);
                        LOG.error("We actually would like to use 2a25 serial number - as specified");
                        mParent.getReader().notifyListenersWith(12, systemId);
                    }
                    if(C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())){
                        final StringAttribute sn = C_00002a25_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Serial : " + sn);
                        mParent.getReader().notifyListenersWith(12, sn);
                    }
                    if(C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())){
                        final StringAttribute man = C_00002a29_0000_1000_8000_00805f9b34fb.process(characteristic);
                        LOG.debug("Manufacturer: " + man);
                        mParent.getReader().notifyListenersWith(12, man);
                    }
                    // The queue advances only after listeners have been notified, so the next read
                    // starts after this value has been delivered.
                    mParent.processNextOperation();
                    break;
                case 133:
                    // The queue is not advanced here; the retried operation will produce its own
                    // callback.
                    mParent.retryCurrentOperation();
                    break;
                default:
                    mParent.processNextOperation();
            }
        }

        @Override
        public String toString(){
            return humanName + " has been read @ " + this.hashCode();
        }
    }
}

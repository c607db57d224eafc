/*
 * Reads a Bluetooth LE weight scale through a shared GATT operation queue. proxy queues reads of
 * the serial number, manufacturer, model and battery level, then enables weight notifications, and
 * can optionally add a time write and an early disconnect. Read and change callbacks copy the
 * characteristic and offer a task to the reader's runnableQueue. Read tasks report to listeners
 * and then call processNextOperation. Weight notifications feed a StableDetector, and its onStable
 * callback closes the ScaleDialog, stores the reading, notifies listeners and queues
 * notification-off plus disconnect.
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
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.LayoutIds;
import app.ids.StringIds;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattCallbackProxy;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattOperationCallback;
import at.ac.valvorix.blereader.ble.util.StableDetector;

public class S_0000181d_0000_1000_8000_00805f9b34fb implements GattCallbackProxy, StableDetector.StableListener {
	
	/**
	 * Static so the nested ScaleDialog can log through the same logger.
	 */
	static final Logger lg = LoggerFactory.getLogger(S_0000181d_0000_1000_8000_00805f9b34fb.class);

	/**
	 * Stays null until proxy runs, which is why onStable checks it before queuing the final
	 * operations.
	 */
	private WeakReference<BluetoothGatt> mGatt;
	
	/**
	 * Weak so the reader does not keep the activity alive; showProgressDialog skips showing a
	 * dialog once the activity has been collected.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * Owns the GATT operation queue; each read, write and descriptor completion calls its
	 * processNextOperation to start the next queued step.
	 */
	final GattOperationCallback mParent;
	/**
	 * Receives every weight notification via scheduleUpdate and later calls onStable on this
	 * object.
	 */
	private final StableDetector mStableDetection;
	
	public static final String READABLE = "Weight Service";
	
	/**
	 * The field name UUID shadows the java.util.UUID type inside this class, so the initializer
	 * must use the fully qualified name.
	 */
	public static final UUID UUID = 
			java.util.UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Both hints are read only inside proxy while it builds the queue, so setHints must run before
	 * proxy to have any effect.
	 */
	private boolean mHintSetTime = false;
	private boolean mHintDisconnectNoWait = false;
	
	/**
	 * Replaced on each showProgressDialog(true) call, so a dismiss only reaches the most recently
	 * shown dialog.
	 */
	private ScaleDialog mScaleProgressDialog;

	/**
	 * getResult hands out this list itself, so callers see readings that are added later.
	 */
	private final List<NumberAttribute> mWeightReadings = new ArrayList<NumberAttribute>();
	
	/**
	 * A null reading is logged but neither stored nor sent, so listeners never receive null
	 * through code 12.
	 */
	private void addWeight(final NumberAttribute weight) {
		lg.debug("Adding weight reading: " + weight);
		if(weight == null) {
			return;
		}
		mWeightReadings.add(weight);
		mParent.getReader().notifyListenersWith(12, weight);
	}
	
	public static GattCallbackProxy create(final GattOperationCallback parent,
			final Activity activity) {
		return new S_0000181d_0000_1000_8000_00805f9b34fb(parent, activity);
	}
		
	/**
	 * StableDetector is built with this object as listener, so onStable can fire as soon as weight
	 * updates are scheduled.
	 */
	public S_0000181d_0000_1000_8000_00805f9b34fb(final GattOperationCallback parent, 
			final Activity activity) {
		lg.debug("Creating Weight Scale Reader");
		mActivity = new WeakReference<Activity>(activity);
		mParent = parent;
		mStableDetection = new StableDetector(this);
	}

	/**
	 * true shows a fresh dialog only while the activity is still reachable; false dismisses the
	 * last one and does nothing if none was ever created.
	 */
	private void showProgressDialog(boolean newDlg) {
		lg.debug("showing progress dialog in weight reader: " + newDlg);
		if (newDlg) {
			final Activity activity = mActivity.get();
			if (activity != null) {
				mScaleProgressDialog = ScaleDialog.newInstance(this);
				mScaleProgressDialog.show(activity.getFragmentManager(), ScaleDialog.class.getName());
			}
		} else {
			if (mScaleProgressDialog != null) mScaleProgressDialog.dismiss();
		}
	}
	
	public static final class ScaleDialog extends DialogFragment {

		/**
		 * Length of the watchdog window: 30000 ms, which is 30 seconds.
		 */
		private static final long WATCHDOG_TIMEOUT_MILLIS = 30000;
		private static final int WHAT_WATCHDOG_TIMEOUT = 1;
		
		private ProgressBar mProgress;
		/**
		 * Set only by newInstance; onCancel treats both a missing reference and a collected reader
		 * as nothing to notify.
		 */
		WeakReference<S_0000181d_0000_1000_8000_00805f9b34fb> mReader;
		private Handler mWatchDog;
		
		public static ScaleDialog newInstance(final S_0000181d_0000_1000_8000_00805f9b34fb weightReader) {
			final ScaleDialog scaleDialog = new ScaleDialog();
			scaleDialog.mReader = new WeakReference<S_0000181d_0000_1000_8000_00805f9b34fb>(weightReader);
			return scaleDialog;
		}

	    /**
	     * Removing the pending message before reposting keeps at most one timeout queued and
	     * restarts the full 30 s window from now. Before onCreateDialog creates the handler, this
	     * only logs.
	     */
	    private void tickleDog() {
	        lg.debug("tickleDog");
	        if(mWatchDog != null) {
	        	mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
	        	mWatchDog.sendEmptyMessageDelayed(WHAT_WATCHDOG_TIMEOUT, WATCHDOG_TIMEOUT_MILLIS);
	        } else {
	        	lg.debug("No dog to tickle ...");
	        }
	    }
		
		@Override
		public void onCancel(DialogInterface di) {
			lg.debug("We are being cancelled");
			// A user cancel tells the reader's listeners with code 7; onDismiss still runs
			// afterwards to clear the watchdog.
			final S_0000181d_0000_1000_8000_00805f9b34fb reader = mReader != null ? mReader.get() : null;
			if (reader != null) reader.mParent.getReader().notifyListeners(7);
			super.onCancel(di);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			lg.debug(".onCreateDialog");
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setView(getActivity().getLayoutInflater().inflate(
					LayoutIds.generic_ble_reader_dlg, null));
			builder.setTitle(StringIds.wahoo_dlg_title);
			builder.setCancelable(true);
			
			// The handler exists only from here on, and the tickleDog call below depends on it to
			// start the first window.
			mWatchDog = new ScaleWatchdogHandler(this);
			
			tickleDog(); // start time window when dialog comes up;
			
			return builder.create();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			lg.debug("dismiss dialog - cancel watchdog");			
			// Any pending timeout is dropped once the dialog is gone, so the watchdog never fires
			// for a closed dialog.
			mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
			super.onDismiss(dialog);
		}
	}
	
	
	@Override
	public List<? extends BaseAttribute> getResult() {
		return mWeightReadings;
	}
	
	//-----------------------------------------------------------
	// CALLBACKS from system Bluetooth GATT
	//-----------------------------------------------------------

    private class CharacteristicReadTask implements Runnable {

		/**
		 * Deferred handler for one read completion, built in onCharacteristicRead and run later
		 * from the reader's runnableQueue.
		 */
		private final BluetoothGattCharacteristic characteristic;
		private final BluetoothGatt gatt;
		private final String description;
		private final int status;
		
		public CharacteristicReadTask(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic,
				final int status) {
			// copy the characteristic so the queued task keeps the value read now
			this.characteristic = 
					new BluetoothGattCharacteristic(
							characteristic.getUuid(), 
							characteristic.getProperties(), 
							characteristic.getPermissions());
			this.characteristic.setValue(characteristic.getValue());
			this.gatt = gatt;
			this.status = status;
			// Computed once in the constructor, so toString needs no lookup.
			description = 
					GattUtil.getHumanReadable(this.characteristic.getUuid());
			lg.debug("CharacteristicRead: ");
		}

        @Override
        public void run() {

        	final String characteristicName = 
        			GattUtil.getHumanReadable(characteristic.getUuid());
        	lg.debug("onCharacteristicRead: " + gatt + " characteristic: " + 
        		characteristicName + " status: " +
        			GattUtil.getStatusHuman(status));
        	
        	// Each UUID is tested on its own, and a successful read of any other characteristic is
        	// not reported. For example, a 2a25 read becomes a StringAttribute that listeners
        	// receive with code 12.
        	if(status == BluetoothGatt.GATT_SUCCESS) {
				if(C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final NumberAttribute level = 
							C_00002a19_0000_1000_8000_00805f9b34fb.process(characteristic);
					lg.debug("Battery level: " + level);
					mParent.getReader().notifyListenersWith(
							12, level);
				}
				
				if (C_00002a23_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final ByteArrayAttribute systemId = C_00002a23_0000_1000_8000_00805f9b34fb.process(characteristic);
					lg.debug("SystemID : " + systemId);
					lg.error("We actually would like to use 2a25 serial number - as specified");
					mParent.getReader().notifyListenersWith(
							12, systemId);
				}

				if (C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute serialNumber = C_00002a25_0000_1000_8000_00805f9b34fb.process(characteristic);
					lg.debug("Serial : " + serialNumber);
					mParent.getReader().notifyListenersWith(
							12, serialNumber);
				}

				if (C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute manufacturer = C_00002a29_0000_1000_8000_00805f9b34fb.process(characteristic);
					lg.debug("Manufacturer: " + manufacturer);
					mParent.getReader().notifyListenersWith(
							12, manufacturer);
				}

				if (C_00002a24_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute modelNo = C_00002a24_0000_1000_8000_00805f9b34fb.process(characteristic);
					lg.debug("Model: " + modelNo);
					mParent.getReader().notifyListenersWith(
							12, modelNo);
				}
				
        	} else {
        		// ERROR
        		mParent.getReader().notifyListeners(18);
        	}
        	
        	// Runs after both success and failure, so one failed read does not stall the
        	// operations queued behind it.
        	mParent.processNextOperation();
						
		}
        
        @Override
        public String toString() {
        	// The identity hash tells apart tasks that share a description in logs, such as two
        	// reads of the same characteristic.
        	return description + " has been read @" + super.hashCode();
        }

	}	

	/**
	 * Deferred handler for one notification. It acts only on 2a9d and ignores other UUIDs, and it
	 * never calls processNextOperation because notifications do not complete a queued operation.
	 */
	private class CharacteristicChangedTask implements Runnable {		
		
		private final BluetoothGattCharacteristic characteristic;
		private final BluetoothGatt gatt;
		private final String description;
		
		public CharacteristicChangedTask(final BluetoothGatt gatt, 
				final BluetoothGattCharacteristic characteristic) {
			// copy the characteristic so the queued task keeps the value received now
			this.characteristic = 
					new BluetoothGattCharacteristic(
							characteristic.getUuid(), 
							characteristic.getProperties(), 
							characteristic.getPermissions());
			this.characteristic.setValue(characteristic.getValue());
			this.gatt = gatt;
			description = 
					GattUtil.getHumanReadable(this.characteristic.getUuid());
			lg.debug("ChangedCharacteristic: " + gatt + " characteristic: " +
					description); 
		}
		
	    @Override
	    public void run() {
	    	if (C_00002a9d_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
				lg.info("Got a weight reading"); 
		    	final NumberAttribute weight = C_00002a9d_0000_1000_8000_00805f9b34fb.process(characteristic);
		    	
			// Each timestamped reading is stored as it arrives. Every 2a9d reading, timestamped or
			// not, still goes to stable detection below.
			if(weight.hasTimestamp()){
					lg.debug("we are having timestamps -> provide all weight msmts" );
			    	addWeight(weight);
				}
		    	
				mStableDetection.scheduleUpdate(weight);
	    	}    	
	    }
	    
	    @Override
	    public String toString() {
	    	return description + " has changed @" + super.hashCode();
	    }
	}
	
	@Override
	public void onGattDisconnect(final int status) {
		lg.debug("onGattDisconnect: " + GattUtil.getStatusHuman(status));
		// A disconnect closes any open dialog, whether it comes from the queued disconnect or from
		// the device.
		showProgressDialog(false);
	}
	
	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt, 
			final BluetoothGattCharacteristic characteristic,
			final int status) {
		lg.debug("onCharacteristicWrite: "
			+ gatt + " characteristic: " + 
			GattUtil.getHumanReadable(characteristic.getUuid()) +
			" status: " + GattUtil.getStatusHuman(status));
		
		// A write completion only advances the queue; its status is logged, not checked.
		mParent.processNextOperation();
		
	}

	@Override
	public void onReliableWriteCompleted(final BluetoothGatt gatt, 
			final int status) {
		lg.debug("onReliableWriteCompleted: " + gatt + 
			" status: " + GattUtil.getStatusHuman(status));		
		
		// Like the write callback, this only logs and advances the queue.
		mParent.processNextOperation();
	}

	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic,
			final int status) {
		// The copy made in the task's constructor keeps the value read now, even if the same
		// characteristic object is reused before the task runs.
		mParent.getReader().runnableQueue.offer(new CharacteristicReadTask(gatt, characteristic, status));
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		// Queued through the same runnableQueue as read tasks rather than handled inside the
		// callback.
		mParent.getReader().runnableQueue.offer(new CharacteristicChangedTask(gatt, characteristic));
	}

	@Override
	public void onDescriptorRead(final BluetoothGatt gatt,
			final BluetoothGattDescriptor descriptor, final int status) {
		lg.debug("onDescriptorRead: " + gatt + " descriptor: " + 
				GattUtil.getHumanReadable(descriptor.getUuid()) + 
				" status: " + GattUtil.getStatusHuman(status));
		// Descriptor results are logged and not processed further.
		mParent.processNextOperation();
	}

	@Override
	public void onDescriptorWrite(final BluetoothGatt gatt,
			final BluetoothGattDescriptor descriptor, final int status) {

		lg.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: "
				+ GattUtil.getHumanReadable(descriptor.getUuid()) + " status: "
				+ GattUtil.getStatusHuman(status));

		// Also completes the descriptor write that enables or disables weight notifications.
		mParent.processNextOperation();

	}
	
	/*-----------------------------------------------------------------------*/
	/* prepare commands in GATT queue
	 */
	@Override
	public void proxy(final BluetoothGatt gatt) {
		lg.debug("Start reading x73 scale");
		// Kept so onStable can later queue notification-off and disconnect on the same connection.
		mGatt = new WeakReference<BluetoothGatt>(gatt);

		showProgressDialog(true);
		// Operations go in this order: three Device Information reads (180a), the battery read
		// (180f), then enabling weight notifications on this service.
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a25_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a29_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a24_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180f_0000_1000_8000_00805f9b34fb.UUID, C_00002a19_0000_1000_8000_00805f9b34fb.UUID);
		
		mParent.addNotificationOperation(
				gatt, UUID, C_00002a9d_0000_1000_8000_00805f9b34fb.UUID, true);

		// write current time down to device
		if(mHintSetTime) {
			// The calendar holds the current wall-clock time, which 2a08's encode turns into the
			// bytes to write.
			final GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(System.currentTimeMillis());
			
			mParent.addWriteOperation(
					gatt, UUID, C_00002a08_0000_1000_8000_00805f9b34fb.UUID, C_00002a08_0000_1000_8000_00805f9b34fb.encode(c));
			
		}			
		
		if(mHintDisconnectNoWait) {
			lg.debug("Will disconnect right after talking to the device. HINT_DISCONNECT_NO_WAIT was set TRUE");
			// Added after all the other operations, including the optional time write.
			mParent.addDisconnectOperation(gatt);
		}
		

		lg.debug("added all gatt operations to internal queue");
	}

	@Override
	public void onStable(BaseAttribute value) {
		lg.debug("onStable: " + value);
		// The cast holds because only NumberAttribute values are passed to scheduleUpdate in this
		// class.
		final NumberAttribute weight = (NumberAttribute)value;
		
		showProgressDialog(false);
		
		// readings with timestamps were already added when they arrived
		if(!weight.hasTimestamp()) {
			addWeight(weight);	
		}
		
		// Sent after the stable weight has been stored, so listeners reacting to code 11 find it
		// in getResult.
		mParent.getReader().notifyListeners(11);
		
		// stop weight notifications and disconnect
		if(mGatt != null) {
			// Notifications are switched off before the disconnect is queued.
			mParent.addNotificationOperation(mGatt.get(), UUID, C_00002a9d_0000_1000_8000_00805f9b34fb.UUID, false);
			
			mParent.addDisconnectOperation(mGatt.get());

		}
		
	}

	@Override
	public void setHints(final Bundle hintsBundle) {
		lg.debug("Setting reader hints for weight scale reader");
		if(hintsBundle != null) {
			// Missing keys default to false, and a null bundle leaves both earlier values
			// unchanged.
			mHintSetTime = hintsBundle.getBoolean("HINT_SET_TIME", false);
			mHintDisconnectNoWait = hintsBundle.getBoolean("HINT_DISCONNECT_NO_WAIT", false);
		}

	}
	
}

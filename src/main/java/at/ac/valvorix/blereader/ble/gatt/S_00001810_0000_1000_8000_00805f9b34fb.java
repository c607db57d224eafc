/*
 * Reads a blood pressure monitor through the parent's GATT operation queue. proxy queues reads of
 * serial number, manufacturer and model from service 180a and battery level from 180f, an optional
 * time write, and enabling of measurement indications. Read and changed callbacks are copied into
 * tasks and offered to the parent reader's runnableQueue, while the write, descriptor and
 * reliable-write callbacks only advance the queue. Each measurement task stores the reading, feeds
 * the StableDetector and steps the progress dialog. onStable then queues disabling the indications
 * and a disconnect. setHints has to run before proxy, because proxy is the only method that reads
 * the hints.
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
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.DialogIds;
import app.ids.StringIds;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattCallbackProxy;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattOperationCallback;
import at.ac.valvorix.blereader.ble.util.StableDetector;
import at.ac.valvorix.herzmobil2.R;

/**
 * Reader for the Blood Pressure service: reads device information and battery level, optionally
 * sets the device time, and collects the Blood Pressure Measurement indications. Once the
 * indications pause for a second the reading is complete and the device is disconnected.
 */
public class S_00001810_0000_1000_8000_00805f9b34fb implements GattCallbackProxy, StableDetector.StableListener {

	static final Logger LOG = LoggerFactory.getLogger(S_00001810_0000_1000_8000_00805f9b34fb.class);

	/**
	 * GattUtil.getHumanReadable finds this field by reflection, using the "S_" prefix plus the
	 * UUID as the class name, so both the class name and the field name have to stay as they are.
	 */
	public static final String READABLE = "Blood Pressure Service";

	/**
	 * This field is named UUID and hides the java.util.UUID type, so the type has to be written
	 * fully qualified here.
	 */
	public static final UUID UUID =
			java.util.UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

	/**
	 * This stays null until proxy runs, which is why onStable checks it. It is weak, so the reader
	 * does not keep the connection alive.
	 */
	private WeakReference<BluetoothGatt> mGatt;
	/**
	 * This is weak so the reader does not hold on to a finished activity; when it is gone, the
	 * dialog and the UI posting are skipped.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * The nested dialog reaches this field in onCancel, so it is not private.
	 */
	final GattOperationCallback mParent;
	/**
	 * The detector gets this reader as its listener and calls onStable back when the readings
	 * stop.
	 */
	private final StableDetector mStableDetection;

	/**
	 * Both flags default to false and change only in setHints.
	 */
	private boolean mHintSetTime = false;
	private boolean mHintDisconnectNoWait = false;

	/**
	 * This stays null until showProgressDialog(true) runs with a live activity. It keeps the last
	 * dialog even after that dialog is dismissed.
	 */
	private BloodpressureDialog mProgressDialog;

	/**
	 * Readings are kept in the order they arrive and only valid ones are added. getResult hands
	 * out this same list.
	 */
	private final List<NumberAttribute> mReadings = new ArrayList<NumberAttribute>();

	/**
	 * Null readings, and readings without systolic and diastolic values, are dropped. Each stored
	 * reading is also pushed to the listeners.
	 */
	private void addReading(final NumberAttribute reading) {
		LOG.debug("Adding blood pressure reading: " + reading);
		if (reading == null || !reading.isValid()) {
			return;
		}
		mReadings.add(reading);
		// The same listener call with 12 is also used for battery and device information values,
		// but only blood pressure readings go into mReadings.
		mParent.getReader().notifyListenersWith(12, reading);
	}

	public static GattCallbackProxy create(final GattOperationCallback parent,
			final Activity activity) {
		return new S_00001810_0000_1000_8000_00805f9b34fb(parent, activity);
	}

	public S_00001810_0000_1000_8000_00805f9b34fb(final GattOperationCallback parent,
			final Activity activity) {
		LOG.debug("Creating Blood Pressure Reader");
		mActivity = new WeakReference<Activity>(activity);
		mParent = parent;
		// Passing this reader in means the detector's stable callback lands in onStable below.
		mStableDetection = new StableDetector(this);
	}

	/**
	 * true builds a new dialog each time and replaces the reference; false dismisses the one last
	 * built. Without a live activity, true shows nothing and the old reference stays.
	 */
	private void showProgressDialog(boolean newDlg) {
		LOG.debug("showing progress dialog in blood pressure reader: " + newDlg);
		if (newDlg) {
			final Activity activity = mActivity.get();
			if (activity != null) {
				mProgressDialog = BloodpressureDialog.newInstance(this);
				mProgressDialog.show(activity.getFragmentManager(), BloodpressureDialog.class.getName());
			}
		} else {
			if (mProgressDialog != null) mProgressDialog.dismiss();
		}
	}

	/**
	 * A cancelable progress dialog whose watchdog handler is armed when the dialog is built, restarted
	 * with each reading and disarmed when it is dismissed.
	 */
	public static final class BloodpressureDialog extends DialogFragment {

		/**
		 * 60000 ms leaves time for a whole cuff measurement.
		 */
		private static final long WATCHDOG_TIMEOUT_MILLIS = 60000;
		/**
		 * This is the message id for the single pending timeout; tickleDog and onDismiss remove it
		 * by this id.
		 */
		private static final int WHAT_WATCHDOG_TIMEOUT = 1;

		private ProgressBar mProgress;
		/**
		 * This is weak, so the fragment does not keep the reader alive; it is read only in
		 * onCancel.
		 */
		WeakReference<S_00001810_0000_1000_8000_00805f9b34fb> mReader;
		/**
		 * This is null until onCreateDialog runs, which is why tickleDog checks it.
		 */
		private Handler mWatchDog;

		public static BloodpressureDialog newInstance(final S_00001810_0000_1000_8000_00805f9b34fb reader) {
			final BloodpressureDialog dialog = new BloodpressureDialog();
			dialog.mReader = new WeakReference<S_00001810_0000_1000_8000_00805f9b34fb>(reader);
			return dialog;
		}

		/**
		 * The pending timeout is removed before a new one is posted, so only one is ever queued.
		 * For example, a reading 10 s after the dialog appears moves the timeout from 60 s to 70
		 * s.
		 */
		private void tickleDog() {
			LOG.debug("tickleDog");
			if (mWatchDog != null) {
				mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
				mWatchDog.sendEmptyMessageDelayed(WHAT_WATCHDOG_TIMEOUT, WATCHDOG_TIMEOUT_MILLIS);
			} else {
				LOG.debug("No dog to tickle ...");
			}
		}

		/**
		 * UI thread: one step per reading received, and the watchdog restarts.
		 */
		final void progress() {
			tickleDog();
			// The bar exists only after onCreateDialog has inflated the layout.
			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
				mProgress.incrementProgressBy(1);
			}
		}

		@Override
		public void onCancel(DialogInterface di) {
			LOG.debug("We are being cancelled");
			// The reader may be null when no instance was set or it was already collected; then
			// the cancel reaches no listener.
			final S_00001810_0000_1000_8000_00805f9b34fb reader = mReader != null ? mReader.get() : null;
			if (reader != null) reader.mParent.getReader().notifyListeners(7);
			super.onCancel(di);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LOG.debug(".onCreateDialog");
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The view is inflated with no parent because the AlertDialog builder hosts it through
			// setView.
			final View v = getActivity().getLayoutInflater().inflate(R.layout.bloodpressure_dlg, null);
			mProgress = (ProgressBar) v.findViewById(DialogIds.bloodpressure_dlg_progress);
			builder.setView(v);
			builder.setTitle(StringIds.bloodpressure_dlg_title);
			builder.setCancelable(true);

			// The watchdog is created before tickleDog below, so the first call finds a handler
			// and arms the timeout.
			mWatchDog = new BloodpressureWatchdogHandler(this);

			tickleDog(); // start time window when dialog comes up

			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			LOG.debug("dismiss dialog - cancel watchdog");
			// This removes a pending timeout so it cannot fire after the dialog has closed.
			mWatchDog.removeMessages(WHAT_WATCHDOG_TIMEOUT);
			super.onDismiss(dialog);
		}
	}

	@Override
	public List<? extends BaseAttribute> getResult() {
		// This returns the live list rather than a copy, so later readings show up in a list the
		// caller already holds.
		return mReadings;
	}

	//-----------------------------------------------------------
	// CALLBACKS from system Bluetooth GATT
	//-----------------------------------------------------------

	private class CharacteristicReadTask implements Runnable {

		/**
		 * These fields are captured when the system callback happens; run uses them later, when
		 * the parent's queue gets to the task.
		 */
		private final BluetoothGattCharacteristic characteristic;
		private final BluetoothGatt gatt;
		private final String description;
		private final int status;

		public CharacteristicReadTask(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic,
				final int status) {
			// copy the characteristic so the queued task keeps the value read now
			this.characteristic = new BluetoothGattCharacteristic(characteristic.getUuid(),
					characteristic.getProperties(), characteristic.getPermissions());
			// The value is copied now so that a later read cannot change what this task sees.
			this.characteristic.setValue(characteristic.getValue());
			this.gatt = gatt;
			this.status = status;
			// The reflective name lookup runs once here and is then used by both the log line and
			// toString.
			description = GattUtil.getHumanReadable(this.characteristic.getUuid());
		}

		@Override
		public void run() {
			LOG.debug("onCharacteristicRead: " + gatt + " characteristic: " + description
					+ " status: " + GattUtil.getStatusHuman(status));

			// The checks below are separate ifs, but each compares against a different UUID, so at
			// most one of them matches a given characteristic.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					// Battery level and the three device information strings go only to the
					// listeners; none of them is added to mReadings.
					final NumberAttribute level = C_00002a19_0000_1000_8000_00805f9b34fb.process(characteristic);
					LOG.debug("Battery level: " + level);
					mParent.getReader().notifyListenersWith(12, level);
				}
				if (C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute serialNumber = C_00002a25_0000_1000_8000_00805f9b34fb.process(characteristic);
					LOG.debug("Serial : " + serialNumber);
					mParent.getReader().notifyListenersWith(12, serialNumber);
				}
				if (C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute manufacturer = C_00002a29_0000_1000_8000_00805f9b34fb.process(characteristic);
					LOG.debug("Manufacturer: " + manufacturer);
					mParent.getReader().notifyListenersWith(12, manufacturer);
				}
				if (C_00002a24_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
					final StringAttribute modelNo = C_00002a24_0000_1000_8000_00805f9b34fb.process(characteristic);
					LOG.debug("Model: " + modelNo);
					mParent.getReader().notifyListenersWith(12, modelNo);
				}
			} else {
				// ERROR
				mParent.getReader().notifyListeners(18);
			}

			// The queue advances on failure as well as on success.
			mParent.processNextOperation();
		}

		@Override
		public String toString() {
			// The hash code tells apart tasks for the same characteristic in the logs.
			return description + " has been read @" + super.hashCode();
		}
	}

	/**
	 * The changed value is copied for the same reason as in the read task.
	 */
	private class CharacteristicChangedTask implements Runnable {

		private final BluetoothGattCharacteristic characteristic;
		private final String description;

		public CharacteristicChangedTask(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			// copy the characteristic so the queued task keeps the value received now
			this.characteristic = new BluetoothGattCharacteristic(characteristic.getUuid(),
					characteristic.getProperties(), characteristic.getPermissions());
			this.characteristic.setValue(characteristic.getValue());
			description = GattUtil.getHumanReadable(this.characteristic.getUuid());
			// This logs on the callback thread when the task is built, before it is queued.
			LOG.debug("ChangedCharacteristic: " + gatt + " characteristic: " + description);
		}

		@Override
		public void run() {
			// Changes to other characteristics are ignored here, and this task never calls
			// processNextOperation.
			if (C_00002a35_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
				LOG.info("Got a blood pressure reading");
				// Each indication is one stored or new measurement, so every one is kept; the
				// stable detector only tells when they stop coming.
				final NumberAttribute reading = C_00002a35_0000_1000_8000_00805f9b34fb.process(characteristic);
				addReading(reading);
				// Every indication is handed to the detector, even one that addReading dropped.
				mStableDetection.scheduleUpdate(reading);
				final Activity activity = mActivity.get();
				if (activity != null) {
					// progress touches views, so it is posted to the UI thread and not run on the
					// thread running this task.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog may not exist when the activity was gone at proxy time.
							if (mProgressDialog != null) mProgressDialog.progress();
						}
					});
				}
			}
		}

		@Override
		public String toString() {
			return description + " has changed @" + super.hashCode();
		}
	}

	@Override
	public void onGattDisconnect(final int status) {
		LOG.debug("onGattDisconnect: " + GattUtil.getStatusHuman(status));
		// The dialog is dismissed on any disconnect, whatever the status.
		showProgressDialog(false);
	}

	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic, final int status) {
		LOG.debug("onCharacteristicWrite: " + gatt + " characteristic: "
				+ GattUtil.getHumanReadable(characteristic.getUuid())
				+ " status: " + GattUtil.getStatusHuman(status));
		// The queue moves on whatever the write status was; failures are only logged.
		mParent.processNextOperation();
	}

	@Override
	public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
		LOG.debug("onReliableWriteCompleted: " + gatt + " status: " + GattUtil.getStatusHuman(status));
		mParent.processNextOperation();
	}

	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic, final int status) {
		// Handling is deferred to the parent's queue, so processNextOperation for this read runs
		// only when the task runs.
		mParent.getReader().runnableQueue.offer(new CharacteristicReadTask(gatt, characteristic, status));
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		mParent.getReader().runnableQueue.offer(new CharacteristicChangedTask(gatt, characteristic));
	}

	@Override
	public void onDescriptorRead(final BluetoothGatt gatt,
			final BluetoothGattDescriptor descriptor, final int status) {
		LOG.debug("onDescriptorRead: " + gatt + " descriptor: "
				+ GattUtil.getHumanReadable(descriptor.getUuid())
				+ " status: " + GattUtil.getStatusHuman(status));
		// Descriptor reads and writes only log and advance the queue.
		mParent.processNextOperation();
	}

	@Override
	public void onDescriptorWrite(final BluetoothGatt gatt,
			final BluetoothGattDescriptor descriptor, final int status) {
		LOG.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: "
				+ GattUtil.getHumanReadable(descriptor.getUuid())
				+ " status: " + GattUtil.getStatusHuman(status));
		mParent.processNextOperation();
	}

	/*-----------------------------------------------------------------------*/
	/* prepare commands in GATT queue
	 */
	@Override
	public void proxy(final BluetoothGatt gatt) {
		LOG.debug("Start reading blood pressure monitor");
		// The connection is kept so that onStable can queue its stop and disconnect on it later.
		mGatt = new WeakReference<BluetoothGatt>(gatt);

		// The dialog comes up before anything is queued, which starts its 60 s watchdog.
		showProgressDialog(true);
		// Reads run in queue order: serial, manufacturer, model, then battery level.
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a25_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a29_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a24_0000_1000_8000_00805f9b34fb.UUID);
		mParent.addReadOperation(
				gatt, S_0000180f_0000_1000_8000_00805f9b34fb.UUID, C_00002a19_0000_1000_8000_00805f9b34fb.UUID);

		// write current time down to device
		if (mHintSetTime) {
			// The time written is the phone's clock at the moment proxy is called, not when the
			// write runs.
			final GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(System.currentTimeMillis());
			mParent.addWriteOperation(
					gatt, UUID, C_00002a08_0000_1000_8000_00805f9b34fb.UUID, C_00002a08_0000_1000_8000_00805f9b34fb.encode(c));
		}

		// 2a35 is indicated; the operation picks indication from the characteristic's properties
		mParent.addNotificationOperation(
				gatt, UUID, C_00002a35_0000_1000_8000_00805f9b34fb.UUID, true);

		if (mHintDisconnectNoWait) {
			LOG.debug("Will disconnect right after talking to the device. HINT_DISCONNECT_NO_WAIT was set TRUE");
			// The disconnect is queued right after enabling indications, without waiting for any
			// reading or for onStable.
			mParent.addDisconnectOperation(gatt);
		}

		LOG.debug("added all gatt operations to internal queue");
	}

	@Override
	public void onStable(BaseAttribute value) {
		LOG.debug("onStable: " + value);

		// The dialog is dismissed before the listeners are told that reading is complete.
		showProgressDialog(false);

		mParent.getReader().notifyListeners(11);

		// stop indications and disconnect
		if (mGatt != null) {
			// Indications are disabled first and the disconnect comes after, in queue order.
			mParent.addNotificationOperation(mGatt.get(), UUID, C_00002a35_0000_1000_8000_00805f9b34fb.UUID, false);
			mParent.addDisconnectOperation(mGatt.get());
		}
	}

	@Override
	public void setHints(final Bundle hintsBundle) {
		LOG.debug("Setting reader hints for blood pressure reader");
		// A null bundle leaves both flags unchanged. A bundle that lacks a key sets that flag back
		// to false.
		if (hintsBundle != null) {
			mHintSetTime = hintsBundle.getBoolean("HINT_SET_TIME", false);
			mHintDisconnectNoWait = hintsBundle.getBoolean("HINT_DISCONNECT_NO_WAIT", false);
		}
	}

}

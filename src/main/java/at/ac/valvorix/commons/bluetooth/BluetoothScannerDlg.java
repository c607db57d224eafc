/*
 * Dialog that searches for a classic Bluetooth device whose name matches a pattern chosen by
 * device type, then stores that device in the source device row for a measurement type.
 * onCreateDialog reads the device type and measurement type arguments and builds a countdown bar.
 * onResume first checks devices that are already bonded; otherwise it registers ScanReceiver and
 * starts discovery, and ScanReceiver keeps that discovery going until a match is bonded and passed
 * to persistDevice. dismissReason is set by the timeout, CancelClickListener or persistDevice, and
 * onDismiss uses it to show nothing, NoBTDeviceFoundDlg or a success toast.
 */
package at.ac.valvorix.commons.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.herzmobil2.R;
import app.android.resources.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothScannerDlg extends DialogFragment {

	static final Logger LOG = LoggerFactory.getLogger(BluetoothScannerDlg.class);
	/**
	 * Callers use matches(), so each pattern must cover the whole device name; the SELDEVO pattern
	 * accepts any suffix after its prefix.
	 */
	private static final Pattern SELDEVO_PATTERN = Pattern.compile("(SELDEVO M4)(.*)");
	private static final Pattern ICON_PATTERN = Pattern.compile("KIT iCON[\\w\\d\\s]*");
	private DeviceType deviceType;
	private CharSequence message, title;
	private int layoutId = -1;
	private String msmtType;
	// 1 = cancelled by the user, 2 = timed out, 3 = device persisted
	int dismissReason = 1;
	private BroadcastReceiver scanReceiver;

	private IntentFilter discoveryFilter;
	/** Counts the timeout down while the dialog is resumed; onResume starts it again. */
	private Handler timer;
	BluetoothAdapter adapter;
	Pattern namePattern;
	/**
	 * Set and cleared by ScanReceiver on the discovery started and finished events.
	 */
	boolean discovering;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOG.debug("BTScannerDlg.onActivityCreated");
		// Null on hardware without Bluetooth, which onResume and onPause check for.
		adapter = BluetoothAdapter.getDefaultAdapter();

		discoveryFilter = new IntentFilter();
		discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoveryFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		discoveryFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		// A single receiver is kept across pause and resume, so its foundDevice survives both.
		scanReceiver = new ScanReceiver(this);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LOG.debug("BluetoothScannerDlg.onCreateDialog");

		// valueOf throws if the argument is missing or is not the name of a DeviceType constant.
		deviceType = DeviceType.valueOf(getArguments().getString("at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_DEVICE_TYPE"));
		// Only SeldevoScale and ICON_BT get a pattern. For other types namePattern stays null and
		// nothing matches.
		setNamePattern(deviceType);
		loadMessages(deviceType.toString());
		msmtType = getArguments().getString("at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_MSMT_TYPE");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		buildDialogView(builder);
		return builder.create();
	}

	private static final class TimeoutHandler extends Handler {

		private final WeakReference<BluetoothScannerDlg> dialogRef;
		private final ProgressBar progressBar;

		TimeoutHandler(final WeakReference<BluetoothScannerDlg> dialogRef, 
		               final ProgressBar progressBar) {
			this.dialogRef = dialogRef;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg) {
			final BluetoothScannerDlg dlg = dialogRef.get();
			// Ticks stop once the dialog is gone or not resumed; onResume starts them again.
			if (msg.what == 1 && dlg != null && dlg.isResumed()) {
				// The bar starts at 3000 and loses 10 every 100 ms, so 300 ticks give a timeout of
				// about 30 seconds of resumed time.
				progressBar.setProgress(progressBar.getProgress() - 10);
				sendEmptyMessageDelayed(1, 100);
				// Reason 2 makes onDismiss show NoBTDeviceFoundDlg.
				if (progressBar.getProgress() <= 0) {
					LOG.debug("BT Scanner Dialog time out reached - will dismiss myself");
					dlg.dismissReason = 2;
					dlg.dismiss();
				}
			}
		}

	}

	private void buildDialogView(AlertDialog.Builder builder) {
		final ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams centar = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		centar.gravity = Gravity.CENTER_HORIZONTAL;

		// The bar and cancel button are inset by the horizontal dialog margin, and the button gets
		// half the vertical margin below it.
		int dialogMarginHor = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
		int dialogPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_vertical_margin)/2;
		fullWidth.setMargins(dialogMarginHor, 0, dialogMarginHor, 0);
		centar.setMargins(0, 0, 0, dialogPadding);
		Button cancel = new Button(getActivity(), null, android.R.attr.buttonStyleSmall);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new CancelClickListener(this));
		container.addView(bar, fullWidth);
		container.addView(cancel, centar);
		bar.setMax(3000);
		bar.setProgress(3000);
		// The handler reaches the dialog through a weak reference and checks it for null on each
		// tick.
		timer = new TimeoutHandler(new WeakReference<>(this), bar);
		ScannerHandler scanner = new ScannerHandler(this);

		// A device-specific layout replaces the plain message. The bar and button are appended
		// only if that layout is a ViewGroup, yet the countdown runs either way.
		if(layoutId > 0){
			LOG.debug("Adding additional view for guiding the user");
			View v = LayoutInflater.from(getActivity()).inflate(layoutId, null);
			if(v instanceof ViewGroup){
				ViewGroup vg = (ViewGroup) v;
				LOG.debug("adding progress bar to additional view");
				vg.addView(container);
			}else{
				LOG.warn("Cannot add progress bar to additional view, since it's not a view group");
			}
			builder.setView(v);
		} else {
			builder.setMessage(message);
			builder.setView(container);
		}
	}
	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		LOG.debug("BTScannerDlg.onDismiss: "+dismissReason);
		// A dismissal that is not started by the timeout or by persistDevice keeps the default 1
		// and shows nothing afterwards.
		switch(dismissReason){
		case 1: // cancelled by the user
			break;
		case 2: // timed out
			DialogFragment notFound = new NoBTDeviceFoundDlg();
			Bundle b = new Bundle();
			// Passes the device type on unchanged so the not-found dialog can load its own texts
			// for it.
			b.putString("at.ac.valvorix.commons.bluetooth.NoBTDeviceFoundDlg.ARG_DEVICE_TYPE", getArguments().getString("at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_DEVICE_TYPE"));
			notFound.setArguments(b);
			notFound.show(getFragmentManager(), NoBTDeviceFoundDlg.class.getName());
			break;
		case 3: // device persisted
			GuiUtil.ToastBuilder tBuilder = GuiUtil.ToastBuilder.create(getActivity(), R.layout.nfc_interaction_toast);
			tBuilder.setDuration(Toast.LENGTH_LONG);
			tBuilder.setTextById(R.id.nfcInteractionToastText, R.string.ble_scanner_found_device);
			tBuilder.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_apply_6_64x64);
			tBuilder.show();
			break;
		}
	}

	@Override
	public void onPause() {
		LOG.debug("BTScannerDlg.onPause");
		super.onPause();
		// Discovery is cancelled on every pause. Until a matching device is found, ScanReceiver
		// restarts scanning after each finished scan, and onResume starts it again.
		if (adapter != null) {
			adapter.cancelDiscovery();
			// scanReceiver is null when onResume finished the dialog without registering it, so
			// this skips the unregister.
			if(scanReceiver != null){ getActivity().unregisterReceiver(scanReceiver); }
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		LOG.debug("BTScannerDlg.onResume");
		// The countdown goes on from where it stood when the dialog was paused.
		timer.removeMessages(1);
		timer.sendEmptyMessageDelayed(1, 100);
		// A bonded device that matches is taken straight away, without scanning.
		if(matchBondedDevices()){
			dismissReason = 3;
			// The receiver was never registered on this path; clearing it keeps onPause from
			// unregistering it.
			scanReceiver = null;
			this.dismiss();
		}else if (adapter != null) {
			Activity activity = getActivity();
			activity.registerReceiver(scanReceiver, discoveryFilter);
			LOG.debug("broadcast receiver registered");
			// Any discovery still running is stopped before deciding whether to start a new one.
			adapter.cancelDiscovery();
			// No new scan while the device found before the pause is still being bonded.
			if (((ScanReceiver) scanReceiver).foundDevice == null) {
				adapter.startDiscovery();
				LOG.debug("Discovery started");
			}
		} else {
			LOG.error("BT not supported - finish");
			// With no adapter, onPause skips unregistering, so the receiver is simply dropped
			// here.
			scanReceiver = null;
			GuiUtil.ToastBuilder tBuilder = GuiUtil.ToastBuilder.create(getActivity(), R.layout.nfc_interaction_toast);
			tBuilder.setDuration(Toast.LENGTH_LONG);
			tBuilder.setTextById(R.id.nfcInteractionToastText, R.string.cha_bt_enable_hint_dlg_title);
			tBuilder.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_cancel_6_64x64);
			tBuilder.show();
			this.dismiss();
		}
	}
	/**
	 * Persists the first bonded device whose name matches namePattern, shows a toast and returns
	 * true. It returns false when there is no adapter, no pattern or no match, and devices with a
	 * null name are skipped.
	 */
	private boolean matchBondedDevices() {
		if(adapter != null){
			final Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			BluetoothDevice device;
			for(Iterator<BluetoothDevice> it = bondedDevices.iterator(); it.hasNext();){
				device = it.next();
				LOG.debug("Bonded device: " + device);
				if(namePattern != null && device.getName() != null && namePattern.matcher(device.getName()).matches()){
					persistDevice(device);
					GuiUtil.ToastBuilder tBuilder = GuiUtil.ToastBuilder.create(getActivity(), R.layout.nfc_interaction_toast);
					tBuilder.setDuration(Toast.LENGTH_LONG);
					tBuilder.setTextById(R.id.nfcInteractionToastText, R.string.bt_scanner_found_device_paired);
					tBuilder.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_apply_6_64x64);
					tBuilder.show();
					return true;
				}
			}
		}
		return false;
	}

	private void setNamePattern(final DeviceType deviceType) {
		switch(deviceType){
		case SeldevoScale:
			namePattern = SELDEVO_PATTERN;
			break;
		case ICON_BT:
			namePattern = ICON_PATTERN;
			break;
		default:
			LOG.warn("No name pattern defined for device type: "+deviceType);
		}
	}

	private void loadMessages(final String deviceType) {
		// Resource names are built from the lower-cased enum name, e.g. ICON_BT gives
		// bt_scanner_msg_icon_bt, bt_scanner_title_icon_bt and the layout bt_scanner_icon_bt. The
		// default strings are passed as fallbacks, and the default title is formatted with the
		// device_type_ string or else the bare suffix.
		final String suffix = deviceType.toLowerCase(Locale.US);
		message = ResourceUtil.getStringResource(getActivity(), String.format(Locale.US, "bt_scanner_msg_%s", suffix),
				getActivity().getString(R.string.bt_scanner_msg_default));
		title = ResourceUtil.getStringResource(getActivity(), String.format(Locale.US, "bt_scanner_title_%s", suffix), 
				getActivity().getString(R.string.bt_scanner_title_default, 
						ResourceUtil.getStringResource(getActivity(), "device_type_"+suffix, suffix)));
		int lId = getActivity().getResources().getIdentifier(String.format(Locale.US, "bt_scanner_%s", suffix), "layout", getActivity().getPackageName());
		// getIdentifier returns 0 when no such layout exists, which leaves layoutId at -1 so the
		// plain message is used.
		if(lId > 0 ){
			this.layoutId = lId;
		}
	}

	void persistDevice(final BluetoothDevice device){
		// Reason 3 makes onDismiss show the found-device toast.
		dismissReason = 3;
		if(device != null){
			LOG.debug("persisting device {} for msmtType {}", device, msmtType);
			final ContentValues cv = new ContentValues();
			cv.put(SrcDevMgmtColumns.CONNECTION, device.getAddress());
			cv.put(SrcDevMgmtColumns.DEVICE_TYPE, deviceType.toString());
			cv.put(SrcDevMgmtColumns.HUMAN_READABLE, device.getName());
			// Updates the row addressed by the measurement type appended to the SrcDevMgmt URI,
			// storing the MAC address as CONNECTION, the enum name as DEVICE_TYPE and the
			// Bluetooth name as HUMAN_READABLE.
			final int n = getActivity().getContentResolver().update(SrcDevMgmtColumns.CONTENT_URI.buildUpon()
					                                                .appendPath(msmtType).build(), cv, null, null);
			LOG.debug("Updated {} rows", n);
		}else{
			LOG.warn("No device for msmtType {} to persist", msmtType);
		}
	}
}

/*
 * Builds an AsyncTaskBleReader for one device and measurement type, sets hint flags chosen by the
 * device type, and attaches a DeviceScanHandler as its listener. startManage then passes the
 * reader and its BleDeviceType to the bound activity. The handler runs on the main looper. It
 * remembers the last BluetoothDevice reported with message 3, and when message 4 or 7 arrives with
 * arg1 0 it writes that device into the provider row for the measurement type. On message 12 or 20
 * it shows a dialog. buildUrl is reused to remove the bond of a named device, opening the system
 * Bluetooth settings if removal does not finish.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import app.bluetooth.BluetoothHelper;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader;
import at.ac.valvorix.blereader.ble.BleDeviceType;
import at.ac.valvorix.blereader.ble.gatt.BaseAttribute;
import at.ac.valvorix.blereader.ble.gatt.C_00002a2b_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.S_00001808_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.herzmobil2.R;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands an AsyncTaskBleReader set up for one device type to the bound activity. Without both a device
 * type and a measurement type, both fields stay null and the listener receives nulls.
 */
public class BleReaderManager extends ActivityBoundTask
{
	private static final Logger logger = LoggerFactory.getLogger( BleReaderManager.class );

	/**
	 * Null when the manager was created without a device or measurement type; it is then handed to
	 * the listener as null.
	 */
	final private AsyncTaskBleReader bleReader;
	final private BleDeviceType readerType;

	private BleReaderManager( final Activity activity, final DeviceType deviceType, final String msmtType )
	{
		super( activity );

		// Locals let both final fields be assigned exactly once at the end, whichever branch runs.
		AsyncTaskBleReader r = null;
		BleDeviceType u = null;

		if ( deviceType != null && msmtType != null )
		{
			r = new AsyncTaskBleReader( activity );
			final Bundle bleReaderHints = new Bundle();

			if ( deviceType != null )
			{
				// Cases fall through. ICON_BLE gets the bond-remove hint plus the ALL_COUNT read
				// mode of the next group. BOSO_MEDICUS through WahooScale get
				// HINT_DISCONNECT_NO_WAIT plus the default no-scan and autoconnect flags, both set
				// false. Any other type gets only those two flags.
				switch ( deviceType )
				{
				case ICON_BLE:
					bleReaderHints.putBoolean( "at.ac.valvorix.blereader.ble.HINT_BOND_REMOVE", true );
				case CONTOUR_ONE:
				case ROCHE_GUIDE:
				case ROCHE_PERFORMA_CONNECT:
				case BEURER_GL50EVO:
					bleReaderHints.putString( "HINT_READ_MODE", S_00001808_0000_1000_8000_00805f9b34fb.READMODE.ALL_COUNT.toString() );
					break;
				case BOSO_MEDICUS:
				case UA_651BLE:
				case UC_352BLE:
				case WahooScale:
					bleReaderHints.putBoolean( "HINT_DISCONNECT_NO_WAIT", true );
				default:
					bleReaderHints.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", false );
					bleReaderHints.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false );
					break;
				}

				// Hints are set before the reader is handed to the activity, so they apply from
				// its first use.
				r.setReaderHints( bleReaderHints );
				r.addListener( new DeviceScanHandler( activity, msmtType, deviceType ) );
				// The DeviceType profile name must match a BleDeviceType constant exactly,
				// otherwise Enum.valueOf throws IllegalArgumentException.
				u = BleDeviceType.valueOf( deviceType.getProfileName() );
			}
		}
		else
		{
			logger.debug( "creating  stub BleReaderManager w/o device nor msmt type" );
		}

		bleReader = r;
		readerType = u;
	}


	/**
	 * The bound activity must implement BleReaderListener or the cast throws ClassCastException; a
	 * stub manager hands over two nulls.
	 */
	@Override
	public boolean startManage()
	{
		((BleReaderListener)activityRef.get()).onReaderAvailable( bleReader, readerType );
		return true;	// all done immediately
	}


	/**
	 * Returns no URL. The first parameter, if any, names the device whose bond is removed, and
	 * further parameters are ignored; null or empty params do nothing.
	 */
	@Override
	public String buildUrl( final String... params )
	{
		if ( params != null && params.length > 0 )
			removeBondForDevice( activityRef.get(), params[0] );
		return null;
	}

	/**
	 * Blocks the calling thread for up to about one second (ten polls 100 ms apart), waiting for
	 * the bond state to reach BOND_NONE. If it never does, the system Bluetooth settings screen is
	 * started from the activity. Nothing happens when no bonded device matches.
	 */
	private void removeBondForDevice( final Activity a, final String dev )
	{
		logger.debug( "removeBondingForConnection: {} covered by type {}", dev, this );
		final BluetoothDevice device = BluetoothHelper.findBondedDevice( dev );

		if ( device != null )
		{
			BluetoothHelper.removeBond( device );

			// Wait up to 10 x 100 ms for the bond to be removed
			int tries = 10;

			while ( BluetoothDevice.BOND_NONE != device.getBondState() && tries > 0 )
			{
				logger.debug( "Bond state: " + device.getBondState() );
	    		try
				{
					Thread.sleep( 100l );
				}
				catch ( final InterruptedException e )
				{
					e.printStackTrace();
				}
	    		tries--;
			}

			// Checked again because the loop also ends when tries reaches zero with the bond still
			// present.
			if ( BluetoothDevice.BOND_NONE != device.getBondState() )
			{
				logger.debug( "We couldn't remove the bond - will open the BT settings instead ....");
				final Intent i = new Intent();
				i.setAction( android.provider.Settings.ACTION_BLUETOOTH_SETTINGS );
				a.startActivity( i );
			}
		}
	}

	/**
	 * Either type may be null, which yields the stub manager.
	 */
	public static DeviceManager create( final Activity activity, final DeviceType deviceType, final String msmtType )
	{
		return new BleReaderManager( activity, deviceType, msmtType );
	}


	/**
	 * Implemented by the activity passed to create; receives the reader and its type, or two
	 * nulls.
	 */
	public interface BleReaderListener
	{
		public void onReaderAvailable( AsyncTaskBleReader bleReader, BleDeviceType readerType );
	}

	/**
	 * Reader listener that turns reader messages into persistence and dialogs; the device field
	 * carries state from message 3 to message 4 or 7.
	 */
	private static final class DeviceScanHandler extends Handler
	{
		private static final Logger logger = LoggerFactory.getLogger( DeviceScanHandler.class );

		final private WeakReference<Context> contextRef;
		final private DeviceType deviceType;
		final private String msmtType;
		/**
		 * Last device reported by message 3; cleared after persisting so a later 4 or 7 does not
		 * write it again.
		 */
		BluetoothDevice device = null;

		public DeviceScanHandler( final Context context, final String msmtType, final DeviceType deviceType )
		{
			// Bound to the main looper so every message, from whichever thread it is sent, is
			// handled on the UI thread where toasts and fragments can be shown.
			super( Looper.getMainLooper() );
			logger.debug( "Creating device scan handler for " + msmtType + " for deviceType: " + deviceType + " - ctx: " + context );
			this.deviceType = deviceType;
			// msmtType must be non-null; the enclosing constructor only builds the handler when it
			// is. Locale.US keeps the uppercased path segment the same on every device locale.
			this.msmtType = msmtType.toUpperCase( Locale.US );
			this.contextRef = new WeakReference<>( context );
		}

		/**
		 * Updates the row addressed by CONTENT_URI plus the msmtType path segment with the device
		 * address, type and name. It then shows a long toast and logs an analytics event. The
		 * updated-row count is only logged, so zero rows still shows the toast.
		 */
		private void persistDevice()
		{
			if ( device != null )
			{
				logger.debug( "persisting device {} for msmtType {}", device, msmtType );
				final ContentValues values = new ContentValues();
				values.put( "CONNECTION", device.getAddress() );
				values.put( "DEVICE_TYPE", deviceType.toString() );
				values.put( "HUMAN_READABLE", device.getName() );
				final int i = contextRef.get().getContentResolver().update(
					SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
					.appendPath( msmtType )
					.build(), values, null, null );
				logger.debug( "Updated {} rows", i );
				final GuiUtil.ToastBuilder t = GuiUtil.ToastBuilder.create( contextRef.get(), R.layout.nfc_interaction_toast );
				t.setDuration( Toast.LENGTH_LONG );
				t.setTextById( R.id.nfcInteractionToastText, R.string.ble_scanner_found_device );
				t.setImageById ( R.id.nfcInteractionToastImage, R.drawable.dialog_ok_apply_6_64x64 );
				t.show();
				PiwikAnalytics.trackEvent( "ManageDevices", "ManageDevicePersist_" + deviceType.toString() );
			}
			else
			{
				logger.warn( "No device for msmtType {} to persist", msmtType );
			}
		}

		@Override
		public void handleMessage( final Message msg )
		{
			super.handleMessage( msg );
			logger.debug( "DeviceScanHandler.handleMsg: " + msg );
			DialogFragment newFrag = null	;

			switch ( msg.what )
			{
			case 12:	// attribute read
				final BaseAttribute ga = (BaseAttribute)msg.obj;
				logger.debug( "Attribute read: {}", ga );
				// Only an attribute whose UUID equals C_00002a2b_0000_1000_8000_00805f9b34fb.UUID
				// is handled. Its calendar value is formatted as ISO 8601 and shown for
				// validation; a null value shows nothing.
				if ( C_00002a2b_0000_1000_8000_00805f9b34fb.UUID.equals( ga.getUUID() ) )
				{
					final GregorianCalendar value = ((C_00002a2b_0000_1000_8000_00805f9b34fb)ga).getValue();
					if ( value != null )
					{
						final String iso8601ValueStr = Iso8601Utils.getInstance().formatDate( value.getTime() );
						newFrag = BleDeviceTimeValidationFragment.newInstance( iso8601ValueStr );
					}
					if ( newFrag != null ) newFrag.show( ((Activity)contextRef.get()).getFragmentManager(), "at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment" );
				}
				break;

			case 3:
				// Replaces any earlier device, so only the last one reported before 4 or 7 is
				// persisted.
				device = ((BluetoothDevice)msg.obj);
				break;

			case 4:
			case 7:
				// Persists only when a device is pending and arg1 is 0; any other combination is
				// logged as a connection failure.
				if ( this.device != null && msg.arg1 == 0 )
				{
					persistDevice();
					device = null;	// in case we get another event, don't overwrite our data
				}
				else
				{
					logger.error( "Couldn't connect to a bluetooth device during scanning" );
				}
				break;

			case 20:	// show the bluetooth device scanner
				newFrag = new BluetoothScannerDlg();
				final Bundle bundle = new Bundle();
				// The scanner is always opened for ICON_BT and the glucose measurement type,
				// independent of this handler's own deviceType and msmtType.
				bundle.putString( "at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_DEVICE_TYPE", DeviceType.ICON_BT.toString() );
				bundle.putString( "at.ac.valvorix.commons.bluetooth.BluetoothScannerDlg.ARG_MSMT_TYPE", MdcDevSpecProfileGlucose.MSMT_TYPE );
				newFrag.setArguments( bundle );
				newFrag.show( ((Activity)contextRef.get()).getFragmentManager(), BluetoothScannerDlg.class.getName() );
				break;
			}
		}
	}
}

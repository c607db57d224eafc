/*
 * Confirmation dialog fragment for releasing a managed measurement device. onCreateDialog reads
 * the device's display name, connection, measurement type and device type from the fragment
 * arguments and builds the confirm/cancel dialog. releaseDevice relies on those fields, so it only
 * works after onCreateDialog has run. It clears the device columns for that measurement type
 * through the content provider, then asks the device type's reader library to discard the
 * connection.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.herzmobil2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscardDeviceDlg extends DialogFragment
{
	private static final Logger log = LoggerFactory.getLogger(DiscardDeviceDlg.class);

	private String humanReadable;
	private String connection;
	String msmtType;
	private SrcDevMgmtContract.DeviceType deviceType;

	@Override
	public Dialog onCreateDialog(final Bundle bundle)
	{
		humanReadable = getArguments().getString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_HUMAN_READABLE");
		connection = getArguments().getString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_CONNECTION");
		msmtType = getArguments().getString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_MSMT_TYPE");
		// valueOf throws if the argument is missing or does not name a DeviceType constant, so the
		// dialog cannot be built without a valid type.
		deviceType = SrcDevMgmtContract.DeviceType.valueOf(getArguments()
				.getString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_DEVICE_TYPE"));

		log.debug("Showing discard msmt device {} for connection {}", msmtType, connection);

		// The display name is placed into the message resource, and Html.fromHtml renders any
		// markup in the result.
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.managed_device_discard_title)
				.setMessage(Html.fromHtml(getActivity().getString(R.string.managed_device_discard_msg, humanReadable)))
				.setPositiveButton(R.string.managed_device_discard_bt_confirm, new DiscardDeviceClickListener(this))
				.setNegativeButton(R.string.managed_device_discard_bt_cancel, new RemoveCancelListener(this)).create();
	}

	final void releaseDevice()
	{
		final ContentValues values = new ContentValues();
		values.putNull("HUMAN_READABLE");
		values.putNull("CONNECTION");
		values.putNull("LAST_SEEN");
		// Appending msmtType to the content URI targets that type's entry, so no selection is
		// passed; count reports how many rows the provider changed.
		final int count = getActivity().getContentResolver().update(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(msmtType).build(), values, null, null);
		log.debug("Updated {} rows for releasing device for type {} (connection: {})", count, msmtType, connection);

		// The reader library is asked to discard the device only after its stored record has been
		// cleared.
		deviceType.getReaderLibrary().discardManagedDevice(getActivity(), connection);
	}

}

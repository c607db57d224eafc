/*
 * Handles a tap on a row of the managed-device list. The tapped view's adapter position selects a
 * ManagedDeviceEntry from the adapter's entries. A configured entry opens DiscardDeviceDlg,
 * passing its measurement type, readable name, connection and device type as string arguments. An
 * unconfigured entry opens SrcDevMgmtDeviceTypeSelectorDlg, listing the device types that the
 * activity's devicesByType map holds for that measurement type, and records an add event. Both
 * dialogs are shown through the activity's fragment manager, tagged with their class name.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

import java.util.ArrayList;
import java.util.List;

class ManagedDeviceClickListener implements View.OnClickListener {
	final ManageDeviceCardActivity activity;
	final RecyclerView recyclerView;

	ManagedDeviceClickListener(ManageDeviceCardActivity activity, RecyclerView recyclerView) {	
		this.activity = activity;
		this.recyclerView = recyclerView;
	}

	@Override
	public void onClick(View v) {
		// The position indexes straight into the adapter's entries list, so this listener belongs
		// only on child views of this RecyclerView.
		int pos = recyclerView.getChildAdapterPosition(v);
		ManageDeviceCardActivity.DeviceListAdapter dla = (ManageDeviceCardActivity.DeviceListAdapter) recyclerView.getAdapter();
		ManageDeviceCardActivity.ManagedDeviceEntry mde = (ManageDeviceCardActivity.ManagedDeviceEntry) dla.entries.get(pos);
		
		ManageDeviceCardActivity.LOGGER.debug("Clicked on managed device: {}", mde);
		if (mde.isConfigured()) {
			ManageDeviceCardActivity.LOGGER.debug("This type has a managed device - offering to discard");

			DialogFragment dialog = new DiscardDeviceDlg();
			Bundle args = new Bundle();
			args.putString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_MSMT_TYPE", mde.msmtType);
			args.putString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_HUMAN_READABLE", mde.humanReadable);
			args.putString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_CONNECTION", mde.connection);
			args.putString("at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.ARG_DEVICE_TYPE", mde.deviceType.toString());
			dialog.setArguments(args);
			dialog.show(activity.getFragmentManager(), DiscardDeviceDlg.class.getName());
		} else {
			ManageDeviceCardActivity.LOGGER.debug("This type has no managed device - offering to add one");
			// Precondition: devicesByType holds a list for mde.msmtType, because the loop below
			// iterates it directly.
			List<SrcDevMgmtContract.DeviceType> typesForMsmt = (List<SrcDevMgmtContract.DeviceType>) activity.devicesByType.get(mde.msmtType);

			DialogFragment dialog = new SrcDevMgmtDeviceTypeSelectorDlg();
			ArrayList<String> devNames = new ArrayList<>();
			// A Bundle string array carries only text, so the dialog receives each DeviceType's
			// toString rather than the DeviceType object.
			for (SrcDevMgmtContract.DeviceType dt : typesForMsmt)
				devNames.add(dt.toString());
			Bundle args = new Bundle();
			args.putStringArray("at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.ARG_DEVICE_TYPES",
					devNames.toArray(new String[devNames.size()]));
			args.putString("at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.ARG_MSMT_TYPE", mde.msmtType);
			dialog.setArguments(args);
			dialog.show(activity.getFragmentManager(), SrcDevMgmtDeviceTypeSelectorDlg.class.getName());
			PiwikAnalytics.trackEvent("ManageDevices", "ManageDeviceAdd_" + mde.msmtType);
		}
	}
}

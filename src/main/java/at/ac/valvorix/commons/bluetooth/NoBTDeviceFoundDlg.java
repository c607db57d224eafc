/*
 * Error dialog that BluetoothScannerDlg shows after its scan times out. It reads the device type
 * from its arguments, looks up device-specific texts and an optional layout by name, and falls
 * back to default strings when those are absent. loadMessages must run before the builder reads
 * title, message and layoutId.
 */
package at.ac.valvorix.commons.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.herzmobil2.R;
import app.android.resources.ResourceUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoBTDeviceFoundDlg extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger(NoBTDeviceFoundDlg.class);
    private CharSequence message, title;
    private DeviceType deviceType;
    private int layoutId = -1;


    private void loadMessages(final String deviceType) {
        // For ICON_BT the names looked up are bt_scanner_not_found_msg_icon_bt,
        // bt_scanner_not_found_title_icon_bt and the layout bt_scanner_not_found_icon_bt.
        final String suffix = deviceType.toLowerCase(Locale.US);
        message = ResourceUtil.getStringResource(getActivity(), String.format(Locale.US, "bt_scanner_not_found_msg_%s", suffix),
                getActivity().getString(R.string.ble_scanner_not_found_msg_default));
        title = ResourceUtil.getStringResource(getActivity(), String.format(Locale.US, "bt_scanner_not_found_title_%s", suffix),
                getActivity().getString(R.string.ble_scanner_not_found_title_default));
        int lId = getActivity().getResources().getIdentifier(String.format(Locale.US, "bt_scanner_not_found_%s", suffix), "layout", getActivity().getPackageName());
        // getIdentifier returns 0 when the layout does not exist, so layoutId stays -1 and the
        // message text is used.
        if(lId > 0 ){
            this.layoutId = lId;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // valueOf throws if the argument is missing or is not the name of a DeviceType constant.
        deviceType = DeviceType.valueOf(getArguments().getString("at.ac.valvorix.commons.bluetooth.NoBTDeviceFoundDlg.ARG_DEVICE_TYPE"));
        loadMessages(deviceType.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setIcon(R.drawable.error_74x74);
        // A device-specific layout replaces the message text rather than adding to it.
        if(layoutId > 0){
            LOG.debug("Adding additional view for guiding the user");
            builder.setView(LayoutInflater.from(getActivity()).inflate(layoutId, null));
        }else {
            builder.setMessage(message);
        }
        return builder.create();
    }
}

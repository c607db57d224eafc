/*
 * Shows a non-cancelable progress dialog while a BLE device connects, with texts, image and layout
 * chosen by device type and falling back to defaults. The arguments supply the device address,
 * type, timeout in seconds and a reply Message. Whatever ends the dialog (timeout, cancel or plain
 * dismiss) records a result code, and onDismiss writes that code into the Message's what and sends
 * it. If the device type requires bonding and the address is not among the adapter's bonded
 * devices, onResume ends the dialog at once as a timeout.
 */
package at.ac.valvorix.blereader.ble;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.DebugFlags;
import app.ids.DialogIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.progress.TimeoutProgressHandler;
import at.ac.valvorix.blereader.ble.util.StringResources;

public final class InitProgressDlg extends DialogFragment implements TimeoutProgressHandler.TimeoutListener {

    static final Logger LOG = LoggerFactory.getLogger(InitProgressDlg.class);

    private BleDeviceType deviceType;
    private String address;

    private CharSequence titleText;
    private CharSequence messageText;
    private CharSequence hintText;
    /**
     * Defaults kept when no resource named for the device type exists.
     */
    private int imageRes = DrawableIds.ble_scanner_img_default;
    private int layoutRes = LayoutIds.ble_connect;

    // 101 = cancel, 102 = time-out, 103 = dismiss
    int resultCode = 103;

    /**
     * Created in onCreateView from the progress bar and timeout, with this dialog registered as
     * its timeout listener; onDismiss relies on it being set.
     */
    private Handler timeoutHandler;
    /**
     * Reply message taken from the arguments. It may be null or lack a target; in either case
     * onDismiss only logs the result code.
     */
    private Message pendingMessage;

    /**
     * Whether the device is bonded as far as its device type requires it.
     */
    private boolean paired;

    // set the default resource ids
    private void loadDeviceResources() {
        // Resource names are built from the lowercased enum name, so type X looks up
        // ble_connect_msg_x, ble_connect_title_x, ble_connect_hint_x and so on. Locale.US keeps
        // the lowercasing independent of the device language.
        String name = deviceType.toString().toLowerCase(Locale.US);
        LOG.debug("setDefaultResIds: " + name);
        // In debug builds the message comes from a type-specific debug string if one exists
        // (getIdentifier returns 0 when it does not), otherwise from the generic debug string;
        // both are formatted with the address.
        if(DebugFlags.ENABLED) {
            int resId = getActivity().getResources().getIdentifier(
                    String.format(Locale.US, "ble_connect_msg_dbg_%s", name), "string", getActivity().getPackageName());
            if (resId > 0) {
                messageText = getActivity().getString(resId, address);
            } else {
                messageText = getActivity().getString(StringIds.ble_connect_msg_dbg, address);
            }

        } else {
            messageText = StringResources.getStringByName(getActivity(),
                    String.format(Locale.US, "ble_connect_msg_%s", name),
                    getActivity().getString(StringIds.ble_connect_msg));
        }

        titleText = StringResources.getStringByName(getActivity(),
                        String.format(Locale.US, "ble_connect_title_%s", name),
                        getActivity().getString(StringIds.ble_connect_title));

        // Null is passed as the fallback, so a type without its own hint leaves hintText null and
        // onCreateView neither fills nor shows the hint view.
        hintText =
                StringResources
                        .getStringByName(getActivity(), String.format(Locale.US, "ble_connect_hint_%s", name), null);

        // The image tries ble_connect_<name> first, then device_type_<name>, and keeps the default
        // drawable if neither exists.
        int resId = getActivity().getResources().getIdentifier(
                String.format(Locale.US, "ble_connect_%s", name), "drawable", getActivity().getPackageName());

        if (resId > 0) {
            LOG.debug("Found device type specific image {}", resId);
            imageRes = resId;
        } else {
            resId = getActivity().getResources().getIdentifier(
                    String.format(Locale.US, "device_type_%s", name), "drawable", getActivity().getPackageName());
            if (resId > 0) {
                imageRes = resId;
            }
        }

        // A type-specific layout replaces the default only if found. The text, hint and image
        // views are null-checked in onCreateView, so such a layout may omit them.
        resId =
                getActivity().getResources().getIdentifier(String.format(Locale.US, "ble_connect_%s", name), "layout", getActivity().getPackageName());
        if (resId > 0) {
            LOG.debug("Found device specific layout for {} -> {}", name, resId);
            layoutRes = resId;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Makes the dialog non-cancelable from the moment it is attached, so back press or an
        // outside touch does not cancel it.
        setCancelable(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Records a cancel (101), so the dismiss that follows reports it instead of the default
        // 103.
        resultCode = 101;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        address = getArguments().getString("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_DEVICE_ADDRESS");

        pendingMessage = getArguments().getParcelable("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_MSG");

        // valueOf throws if the type argument is missing or is not the name of an enum constant.
        deviceType = BleDeviceType.valueOf(getArguments().getString("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_DEVICE_TYPE"));

        // Pairing is checked before resources load; a false result makes onResume end the dialog
        // as a timeout.
        paired = isSufficientlyPaired(address);
        LOG.debug("Creating init progress dialog for {} ({}), paired {}", deviceType.toString(), address, paired);

        loadDeviceResources();

        View contentView = inflater.inflate(layoutRes, null);

        TextView msgTextView = (TextView) contentView.findViewById(DialogIds.ble_init_msg);

        if (msgTextView != null) {
            msgTextView.setText(messageText);
        }

        if (hintText != null && hintText.length() > 0) {
            TextView hintTextView = (TextView) contentView.findViewById(DialogIds.ble_init_hint);
            if (hintTextView != null) {
                hintTextView.setText(hintText);
                hintTextView.setVisibility(View.VISIBLE);
            }
        }

        ImageView imageView = (ImageView) contentView.findViewById(DialogIds.ble_init_img);

        if (imageView != null) {
            imageView.setImageResource(imageRes);
        }

        bindCancelButton(contentView);

        ProgressBar progressBar = (ProgressBar) contentView.findViewById(DialogIds.ble_init_progress);
        int timeoutInSeconds = getArguments().getInt("at.ac.valvorix.blereader.ble.InitProgressDlg.ARG_TIMEOUT_S");

        final TimeoutProgressHandler handler = TimeoutProgressHandler.create(progressBar, timeoutInSeconds);
        handler.setListener(this);

        timeoutHandler = handler;
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LOG.debug("onDismiss: will send reason: " + describeResult(resultCode));

        // Removes any what==1 messages still queued on the timeout handler before the result is
        // sent.
        timeoutHandler.removeMessages(1);

        if (pendingMessage != null) {
            // Overwriting what lets the receiver tell 101 cancel, 102 time-out and 103 dismiss
            // apart. Without a target the message cannot be sent and is dropped.
            pendingMessage.what = resultCode;
            if (pendingMessage.getTarget() != null) {
                pendingMessage.sendToTarget();
            } else {
                LOG.error("InitProgressDialog dismiss response has no target - dropping on the floor: " + resultCode);
            }
        } else {
            LOG.error("InitProgressDialog got no dismiss response to handle - dropping on the floor: " + resultCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so an unpaired device ends the dialog as soon as it resumes.
        if(!paired) {
            LOG.warn("The device needs pairing, but is not paired - trigger timeout (connection issue)");
            onTimeout();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getDialog().setTitle(titleText);
    }

    private String describeResult(int resultCode) {
        switch (resultCode) {
            case 103:
                return "DISMISS";
            case 101:
                return "CANCEL";
            case 102:
                return "TIME-OUT";
            default:
                return Integer.toString(resultCode);
        }
    }

    private void bindCancelButton(View rootView) {
        Button button = (Button) rootView.findViewById(android.R.id.button1);
        if (button != null) {
            button.setOnClickListener(new CancelScanClickListener(this));
        }
    }

    @Override
    public void onTimeout() {
        LOG.debug("onTimeout");
        // Marks the result as time-out before dismissing, so onDismiss sends 102.
        resultCode = 102;
        dismiss();
    }

    private boolean isSufficientlyPaired(String address) {
        boolean needsPair;
        // Only these five device types require bonding; every other type counts as sufficiently
        // paired.
        switch(deviceType) {
            case ROCHE_PERFORMA_CONNECT:
            case ROCHE_GUIDE:
            case BOSO_MEDICUS:
            case UA_651BLE:
            case UC_352BLE:
                needsPair = true;
                break;
            default:
                needsPair = false;
        }

        boolean result = true;
        if(needsPair) {
            // For a type that needs bonding, an invalid address, a null bonded set or the lack of
            // a matching entry all yield false.
            if(BluetoothAdapter.checkBluetoothAddress(address)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if(null != bondedDevices) {
                    LOG.debug("isSufficientlyPaired: Number of bonded devices: " + bondedDevices.size());
                    result = false;
                    Iterator<BluetoothDevice> deviceIterator = bondedDevices.iterator();
                    // Stops at the first bonded address equal to the given one, ignoring case; an
                    // empty bonded set leaves the result false.
                    while(deviceIterator.hasNext() && !result) {
                        String btaddr = deviceIterator.next().getAddress();
                        LOG.debug("Known address: " + btaddr);
                        result = btaddr.equalsIgnoreCase(address);
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        LOG.debug(String.format(Locale.US, "isSufficientlyPaired %s: %s", address, result));

        return result;
    }
}

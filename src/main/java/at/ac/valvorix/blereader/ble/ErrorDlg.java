/*
 * Builds an AlertDialog that tells the user about a BLE error, with the title and message chosen
 * by the ARG_DIALOG_TYPE and ARG_DEVICE_TYPE arguments. ICON devices get their own texts for most
 * dialog types. For NO_RESULTS on ICON devices it adds a checkbox whose listener receives this
 * dialog. In onDismiss, fullReadRequested decides whether the caller's last-known entry for
 * ARG_DEVICE_MAC is deleted, which the log describes as requesting a complete read on the next
 * interaction. NO_DEVICE_FOUND looks up device-specific texts and an optional guidance layout by
 * name.
 */
package at.ac.valvorix.blereader.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.DrawableIds;
import app.ids.StringIds;
import at.ac.valvorix.blereader.ble.util.StringResources;

public final class ErrorDlg extends DialogFragment {

    static final Logger LOG = LoggerFactory.getLogger(ErrorDlg.class);

    private CharSequence titleText;

    private CharSequence messageText;

    /**
     * Read only in onDismiss; a true value together with a non-empty caller package triggers the
     * delete request.
     */
    boolean fullReadRequested;

    /**
     * -1 means no guidance layout; loadNotFoundResources replaces it with a positive layout id
     * when one exists.
     */
    private int additionalViewResId = -1;

    /**
     * Constants arrive as strings in ARG_DIALOG_TYPE. UNKNOWN, INVALID_DATA and any other
     * unmatched type fall to the generic error texts in onCreateDialog.
     */
    public static enum DialogType {
        UNKNOWN,
        CONNECTION,
        PROCEDURE_NOT_COMPLETE,
        NO_RESULTS,
        RACP_ERROR,
        INVALID_DATA,
        CANCEL,
        NO_DEVICE_FOUND
    }

    /**
     * A missing argument makes valueOf throw NullPointerException, which is caught, so DEFAULT is
     * returned.
     */
    private BleDeviceType getDeviceType() {
        String deviceTypeString = getArguments().getString("ARG_DEVICE_TYPE");
        BleDeviceType devType = BleDeviceType.DEFAULT;
        try {
            devType = BleDeviceType.valueOf(deviceTypeString);
        } catch (NullPointerException e) {
            // ignore
        }
        return devType;
    }

    /**
     * A missing ARG_DIALOG_TYPE likewise yields UNKNOWN, which onCreateDialog handles in its
     * default case.
     */
    private DialogType getDialogType() {
        String dialogTypeString = getArguments().getString("ARG_DIALOG_TYPE");
        DialogType dlgType = DialogType.UNKNOWN;
        try {
            dlgType = DialogType.valueOf(dialogTypeString);
        } catch (NullPointerException e) {
            // ignore
        }
        return dlgType;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.debug(".onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(DrawableIds.error_74x74);
        builder.setCancelable(true);

        LOG.debug("ErrorDlg deviceType: " + getDeviceType());
        // The dialog type picks the title. Inner switches on the device type pick ICON-specific
        // message strings, while DEFAULT and other device types use the generic ones.
        switch (getDialogType()) {
            case CONNECTION:
                builder.setTitle(StringIds.ble_error_1_title);
                switch (getDeviceType()) {
                    case ICON:
                        builder.setMessage(StringIds.ble_error_1_msg_icon);
                        break;
                    default:
                        builder.setMessage(StringIds.ble_error_1_msg);
                        break;
                }
                break;
            case PROCEDURE_NOT_COMPLETE:
                builder.setTitle(StringIds.ble_error_2_title);
                switch (getDeviceType()) {
                    case ICON:
                        builder.setMessage(StringIds.ble_error_2_msg_icon);
                        break;
                    default:
                        builder.setMessage(StringIds.ble_error_2_msg);
                        break;
                }
                break;
            case RACP_ERROR:
                builder.setTitle(StringIds.ble_error_racp_title);
                switch (getDeviceType()) {
                    case ICON:
                        builder.setMessage(StringIds.ble_error_racp_msg_icon);
                        break;
                    default:
                        builder.setMessage(StringIds.ble_error_racp_msg);
                        break;
                }
                break;
            case NO_RESULTS:
                builder.setTitle(StringIds.ble_no_results_title);
                builder.setMessage(StringIds.ble_no_results_msg);

                // Only ICON devices get the full-read checkbox and an OK button; other device
                // types see the message alone.
                switch (getDeviceType()) {
                    case ICON:
                        CheckBox requestFullRead = new CheckBox(getActivity());
                        requestFullRead.setOnCheckedChangeListener(new ErrorDialogCheckListener(ErrorDlg.this));
                        requestFullRead.setText(StringIds.ble_no_result_request_full_read);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setView(requestFullRead);
                        break;
                    default:
                        break;
                }
                break;
            case NO_DEVICE_FOUND:
                // Example: device type ICON looks up ble_scanner_not_found_msg_icon,
                // ble_scanner_not_found_title_icon and the layout ble_scanner_not_found_icon.
                BleDeviceType deviceType = getDeviceType();
                loadNotFoundResources(deviceType);
                builder.setTitle(titleText);
                // A guidance layout is shown instead of messageText, so its own views must carry
                // any explanation.
                if (additionalViewResId > 0) {
                    LOG.debug("Adding additional view for guiding the user");
                    View additionalView = LayoutInflater.from(getActivity())
                            .inflate(additionalViewResId, null);
                    builder.setView(additionalView);
                } else {
                    builder.setMessage(messageText);
                }
                break;
            case CANCEL:
                builder.setTitle(StringIds.ble_cancel_title);
                builder.setMessage(StringIds.ble_cancel_msg);
                break;
            default:
                builder.setTitle(StringIds.ble_error_default_title);
                switch (getDeviceType()) {
                    case ICON:
                        builder.setMessage(StringIds.ble_error_default_msg_icon);
                        break;
                    default:
                        builder.setMessage(StringIds.ble_error_default_msg);
                        break;
                }
                break;
        }
        return builder.create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        Bundle dlgArguments = getArguments();
        // Without arguments there is no caller package or MAC, so nothing is requested.
        if (dlgArguments != null) {
            String deviceMac = dlgArguments.getString("ARG_DEVICE_MAC");
            String callerPkg = dlgArguments.getString("ARG_CALLER_PKG");

            // An empty or missing caller package leaves no provider authority to build, so no
            // delete is attempted.
            if (fullReadRequested && !TextUtils.isEmpty(callerPkg)) {
                LOG.debug(String.format(Locale.US, "Complete read on next device %s interaction requested", deviceMac));

                Uri deleteLastKnownUri = Uri.parse("content://" + callerPkg + ".ble.provider.LastKnownProvider/LastKnown/")
                        .buildUpon().appendPath(deviceMac).build();
                Intent deleteLastKnown = new Intent(Intent.ACTION_DELETE, deleteLastKnownUri);

                // Deletes the device's last-known entry in the caller's provider. A provider that
                // is missing, not exported or does not support delete throws, and the user is
                // told by a toast.
                try {
                    getActivity().getContentResolver().delete(deleteLastKnownUri, null, null);
                } catch (UnsupportedOperationException | IllegalArgumentException | SecurityException e) {
                    LOG.error("Couldn't request a full device read - unknown URI: " + e);
                    Toast.makeText(getActivity(), StringIds.ble_no_result_request_full_read_not_supported, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fills messageText, titleText and additionalViewResId for NO_DEVICE_FOUND. A missing string
     * uses the default passed in, and a missing layout leaves additionalViewResId at -1.
     * Lowercasing with Locale.US keeps the names independent of the device language.
     */
    private void loadNotFoundResources(BleDeviceType deviceType) {
        String devTypeLowercase = deviceType.toString().toLowerCase(Locale.US);

        messageText = StringResources.getStringByName(getActivity(),
                String.format(Locale.US, "ble_scanner_not_found_msg_%s", devTypeLowercase),
                getActivity().getString(StringIds.ble_scanner_not_found_msg_default));

        titleText = StringResources.getStringByName(getActivity(), String.format(Locale.US,
                "ble_scanner_not_found_title_%s", devTypeLowercase), getActivity()
                .getString(StringIds.ble_scanner_not_found_title_default));

        final int lytId = getActivity().getResources().getIdentifier(
                String.format(Locale.US, "ble_scanner_not_found_%s", devTypeLowercase), "layout",
                getActivity().getPackageName());
        // getIdentifier returns 0 for unknown names, so only an existing layout is taken.
        if (lytId > 0) {
            additionalViewResId = lytId;
        }
    }

}

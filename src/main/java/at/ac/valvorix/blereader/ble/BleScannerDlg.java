/*
 * Shows a scanning dialog for one BLE device type and reports how it ended through a Message
 * passed in the arguments. The message, title, image and layout are picked by the type's name.
 * onCreateView reads the arguments, resolves the resources, inflates the view and starts a
 * TimeoutProgressHandler on the progress bar; onViewCreated then applies the title resolved there.
 * A timeout sets result 202 and dismisses, a cancel sets 201, and any other dismissal keeps 203.
 * onDismiss copies the result into the callback Message's what field and sends it to its target.
 */
package at.ac.valvorix.blereader.ble;

import android.app.DialogFragment;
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

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.DialogIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.progress.TimeoutProgressHandler;
import at.ac.valvorix.blereader.ble.util.StringResources;

public class BleScannerDlg extends DialogFragment implements TimeoutProgressHandler.TimeoutListener {

    static final Logger LOG = LoggerFactory.getLogger(BleScannerDlg.class);

    /**
     * Default drawable, replaced in loadDeviceResources when a device-specific drawable exists.
     */
    private int imageResId = DrawableIds.ble_scanner_img_default;

    /**
     * Replaced by a device-specific layout when one is found; onCreateView reads it right after
     * loadDeviceResources, so that order matters.
     */
    private int layoutResId = LayoutIds.ble_scanner;

    private CharSequence title;

    private CharSequence message;

    // result code sent back when the dialog is dismissed
    int resultCode = 203;

    /**
     * Kept in a field so onPause can drop messages still queued on it.
     */
    private Handler progressHandler;

    BleDeviceType deviceType;

    /**
     * Taken from the arguments; its target receives the result code in onDismiss.
     */
    private Message callbackMessage;

    public BleScannerDlg() {

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        LOG.debug("BleScannerDlg.onActivityCreated ");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // onDismiss reads this field after cancellation, so a cancelled dialog reports 201 instead
        // of the default 203.
        resultCode = 201;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments are required: valueOf throws when the device-type string is missing or
        // names no BleDeviceType constant, and onDismiss dereferences the message.
        deviceType = BleDeviceType.valueOf(
                getArguments().getString("at.ac.valvorix.blereader.ble.BleScannerDlg.ARG_DEVICE_TYPE"));
        callbackMessage = (Message) getArguments().getParcelable("at.ac.valvorix.blereader.ble.BleScannerDlg.ARG_MSG");
        LOG.debug("Creating ble scanner dialog for {}", deviceType);

        // Must run before inflate, since it may switch layoutResId; it also fills message, title
        // and imageResId.
        loadDeviceResources(deviceType.toString());

        View view = inflater.inflate(layoutResId, null);

        TextView msgTextView = (TextView) view.findViewById(DialogIds.ble_scanner_msg);

        // Device-specific layouts may omit the message view or the image view, so each is set only
        // if present.
        if (msgTextView != null) {
            msgTextView.setText(message);
        }

        final ImageView imgView = (ImageView) view.findViewById(DialogIds.ble_scanner_img);
        if (imgView != null) {
            imgView.setImageResource(imageResId);
        }

        addButtonListeners(view);

        // Created with 60 as its argument on the scanner's progress bar; this dialog is its
        // listener, so onTimeout runs when it expires.
        TimeoutProgressHandler pHandler = TimeoutProgressHandler.create((ProgressBar) view.findViewById(DialogIds.ble_scanner_progress), 60);
        pHandler.setListener(this);
        progressHandler = pHandler;

        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        LOG.debug("BleScannerDlg.onDismiss: " + resultCode);
        // Sends whichever code the dismissal path left in resultCode: 201 after a cancel, 202
        // after a timeout, otherwise 203.
        callbackMessage.what = resultCode;
        callbackMessage.sendToTarget();
    }

    @Override
    public void onPause() {
        LOG.debug("BleScannerDlg.onPause");
        super.onPause();
        // Removes messages with what 1 that are still queued on the progress handler while the
        // dialog is paused.
        progressHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug(".onResume");
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LOG.debug("onViewCreated: ");
        // title was resolved in onCreateView, which runs before onViewCreated, so it is set by
        // now.
        getDialog().setTitle(title);

    }

    /**
     * Layouts lacking android.R.id.button1 or button2 get no listener for that button; each
     * listener is given this dialog.
     */
    private void addButtonListeners(View view) {
        Button btnScanCancel = (Button) view.findViewById(android.R.id.button1);
        if (btnScanCancel != null) {
            btnScanCancel.setOnClickListener(new ScanCancelClickListener(BleScannerDlg.this));
        }
        Button btnOptional = (Button) view.findViewById(android.R.id.button2);
        if (btnOptional != null) {
            btnOptional.setOnClickListener(new OptionalButtonClickListener(BleScannerDlg.this));
        }
    }

    @Override
    public void onTimeout() {
        LOG.debug("onTimeout");
        // Set before dismiss() so that onDismiss reports the timeout.
        resultCode = 202;
        dismiss();
    }

    /**
     * Builds resource names from the lowercased device type. For ICON it looks up
     * ble_scanner_msg_icon and ble_scanner_title_icon, then the drawable ble_scanner_icon and then
     * device_type_icon, and finally the layout ble_scanner_icon. A missing string uses the default
     * text passed as the fallback, and a missing drawable or layout keeps the current field value.
     */
    private void loadDeviceResources(String deviceType) {

        // Locale.US keeps the lowercase mapping fixed, so resource names don't change with the
        // device language.
        String devTypeLowercase = deviceType.toLowerCase(Locale.US);

        message = StringResources.getStringByName(getActivity(), String.format(Locale.US, "ble_scanner_msg_%s", devTypeLowercase),
                getActivity().getString(StringIds.ble_scanner_msg_default));

        // The default title is formatted with the type's display name from device_type_<type>, or
        // with the raw lowercase type name if that string is absent.
        title = StringResources.getStringByName(getActivity(), String.format(Locale.US, "ble_scanner_title_%s", devTypeLowercase),
                getActivity().getString(StringIds.ble_scanner_title_default,
                        StringResources.getStringByName(getActivity(), String.format(Locale.US, "device_type_%s", devTypeLowercase), devTypeLowercase)));

        int imgResId = getActivity().getResources().getIdentifier(
                String.format(Locale.US, "ble_scanner_%s", devTypeLowercase), "drawable",
                getActivity().getPackageName());

        // getIdentifier returns 0 when no resource has that name, so a positive value means the
        // resource exists.
        if (imgResId > 0) {
            imageResId = imgResId;
        } else {
            // check IDs of device type images
            int devTypeImgResId = getActivity().getResources().getIdentifier(
                    String.format(Locale.US, "device_type_%s", devTypeLowercase), "drawable",
                    getActivity().getPackageName());
            if (devTypeImgResId > 0) {
                imageResId = devTypeImgResId;
            }
        }

        final int lytId = getActivity().getResources().getIdentifier(
                String.format(Locale.US, "ble_scanner_%s", devTypeLowercase), "layout",
                getActivity().getPackageName());
        if (lytId > 0) {
            LOG.debug("Found device specific layout for {} -> {}", devTypeLowercase, lytId);
            layoutResId = lytId;
        }

    }

}

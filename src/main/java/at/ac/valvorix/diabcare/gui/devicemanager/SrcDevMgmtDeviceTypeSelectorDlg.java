/*
 * Shows the device types passed in the fragment arguments for one measurement type and starts
 * managing the type the user picks. As each type is added to the list adapter, its reader
 * library's connect call starts at once, and the returned future is stored under that row's
 * position; rows without a future are drawn grey and disabled. Picking a row asks the type's
 * reader library for a DeviceManager for the owning activity and the measurement type, and calls
 * startManage on it. When the list holds exactly one row, onResume clicks it without waiting for
 * the user.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.DeviceManager;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.herzmobil2.R;

import app.android.resources.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the user to select the specific measurement source device.
 */
public class SrcDevMgmtDeviceTypeSelectorDlg extends DialogFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(SrcDevMgmtDeviceTypeSelectorDlg.class);

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOGGER.debug("SrcDevMgmtDeviceTypeSelectorDlg.onCreateDialog");

        // The measurement type argument is lower-cased before use; without that argument
        // toLowerCase throws NullPointerException.
        final String msmtType = getArguments()
                .getString("at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.ARG_MSMT_TYPE")
                .toLowerCase(Locale.US);

        final DeviceTypeAdapter adapter = new DeviceTypeAdapter(getActivity(), android.R.layout.simple_list_item_1);
        // Must run before the add calls below, since add passes msmtType to connect.
        adapter.setMeasurementType(msmtType);

        // Names that are not DeviceType constants are skipped before add, so they consume no row
        // and no future index.
        for (String deviceType : getArguments()
                .getStringArray("at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.ARG_DEVICE_TYPES")) {
            LOGGER.debug("Adding device type: " + deviceType);

            try {
                final DeviceType type = DeviceType.valueOf(deviceType);
                adapter.add(type);
            } catch (IllegalArgumentException e) {
                LOGGER.error("Couldn't add the device type {} - not a valid value of {}", deviceType, Arrays.asList(DeviceType.values()));
            }

        }

        // Looks up the title format resource device_type_selector_<type>_title and falls back to
        // the default title string.
        final CharSequence dialogTitleFormat = ResourceUtil.getStringResource(getActivity(),
                String.format(Locale.US, "device_type_selector_%s_title", msmtType),
                getActivity().getResources().getString(R.string.device_type_selector_default_title));

        // The measurement type label comes from device_type_<type>, with a default label as
        // fallback.
        final CharSequence msmtTypeLabel = ResourceUtil.getStringResource(getActivity(),
                String.format(Locale.US, "device_type_%s", msmtType),
                getActivity().getResources().getString(R.string.device_type_default));

        // The title format's placeholder is filled with the label; a format such as Choose %s with
        // label scale gives Choose scale. setAdapter wires row clicks to DeviceTypeClickListener.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.alert_dialog))
                .setTitle(String.format(Locale.US, dialogTitleFormat.toString(), msmtTypeLabel.toString()))
                .setAdapter(adapter, new DeviceTypeClickListener()).create();

        return dialog;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LOGGER.debug("SrcDevMgmtDeviceTypeSelectorDlg.onDetach");
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        LOGGER.debug("SrcDevMgmtDeviceTypeSelectorDlg.onPause");
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        LOGGER.debug("SrcDevMgmtDeviceTypeSelectorDlg.onResume");
        super.onResume();

        // in case we have only a single device type to choose from silently move
        // on without user interaction
        final ListView view = ((AlertDialog) getDialog()).getListView();
        // A single row is clicked programmatically, which runs DeviceTypeClickListener exactly as
        // a user tap would.
        if (view.getCount() == 1) {
            LOGGER.debug("We are having only one choice - will select this one");
            view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
        LOGGER.debug("SrcDevMgmtDeviceTypeSelectorDlg.onStop");
    }

    /**
     * Positions here match the keys of readerFutures, because add appends the item and then stores
     * its future under nextIndex.
     */
    private static final class DeviceTypeAdapter extends ArrayAdapter<DeviceType> {

        private Drawable savedBackground;
        /**
         * Maps row position to the pending reader library connection; a missing key marks the row
         * as disabled.
         */
        private final HashMap<Integer, Future<ThirdPartyService>> readerFutures = new HashMap<>();

        private WeakReference<Context> contextRef;

        /**
         * Key for the next future in readerFutures. It advances with every added item.
         */
        private int nextIndex;

        private String msmtType;

        public DeviceTypeAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            this.contextRef = new WeakReference<>(context);
            this.nextIndex = 0;

            // Default measurement type until setMeasurementType replaces it.
            msmtType = MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE;
        }

        /** {@inheritDoc} */
        @Override
        public boolean areAllItemsEnabled() {
            // Returns false as soon as any row lacks a future, which makes the ListView ask
            // isEnabled for each row.
            LOGGER.debug("areAllItemsEnabled: Size: " + readerFutures.size());

            for (int pos = 0; pos < getCount(); ++pos) {
                if (readerFutures.get(pos) == null) {
                    LOGGER.debug("Detected disabled item at index: " + pos);
                    return false;
                }
            }
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            DeviceTypeViewHolder deviceTypeVH;

            // Inflates and tags a holder only for new views; recycled views reuse their tag.
            if (view == null) {
                view = LayoutInflater.from(contextRef.get()).inflate(R.layout.device_type_entry, null);
                // Overwritten on every inflation, so it holds the background of the most recently
                // inflated row.
                savedBackground = view.getBackground();

                ImageView icon = (ImageView) view.findViewById(R.id.device_type_icon);
                TextView label = (TextView) view.findViewById(R.id.device_type_text);

                deviceTypeVH = new DeviceTypeViewHolder(icon, label);
                view.setTag(deviceTypeVH);

            } else {
                deviceTypeVH = (DeviceTypeViewHolder) view.getTag();
            }

            // The resource name is device_type_ plus the constant name, lower-cased; the label
            // falls back to the constant name itself.
            final String resourceName = String.format(Locale.US, "device_type_%s", getItem(position).toString())
                    .toLowerCase(Locale.US);

            CharSequence deviceTypeLabel = ResourceUtil.getStringResource(contextRef.get(), resourceName, getItem(position).toString());

            deviceTypeVH.label.setText(deviceTypeLabel);

            final int drawableId = contextRef.get().getResources().getIdentifier(resourceName, "drawable",
                    contextRef.get().getPackageName());

            // Without a matching drawable the icon is left as it was.
            if (drawableId > 0) {
                deviceTypeVH.icon.setImageResource(drawableId);
            }

            if (!isEnabled(position)) {
                // The normal background is kept when a row is inflated, and put back when a
                // recycled view is used for an enabled row.
                view.setBackgroundColor(getContext().getResources().getColor(android.R.color.darker_gray));
            } else {
                view.setBackground(savedBackground);
            }
            // A disabled view also ignores touches, matching the grey background.
            view.setEnabled(isEnabled(position));

            return view;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isEnabled(int position) {
            // Enabled only when connect returned a future for this position.
            return readerFutures.get(position) != null;
        }

        /** {@inheritDoc} */
        @Override
        public void add(DeviceType object) {
            LOGGER.debug("Adding device type to adapter: " + object);
            // The item is appended before connect so its position equals nextIndex.
            super.add(object);
            try {
                // connect receives the msmtType held at the time of the call, which is why
                // setMeasurementType must run before any add.
                Future<ThirdPartyService> readerLib = object.getReaderLibrary().connect(getContext(), msmtType);
                readerFutures.put(nextIndex, readerLib);
            } catch (Exception e) {
                LOGGER.error("Couldn't trigger async API reader creation: {}", e);
            }
            // Advances even when connect throws, keeping later rows aligned with their keys; the
            // failed row simply stays disabled.
            ++nextIndex;

        }

        public void setMeasurementType(String msmtType) {
            this.msmtType = msmtType;
        }

        private static final class DeviceTypeViewHolder {

            private final TextView label;
            private final ImageView icon;

            private DeviceTypeViewHolder(ImageView icon, TextView label) {
                this.label = label;
                this.icon = icon;
            }
        };
    }

    /**
     * Reads the adapter back from the dialog's list view, so it needs no reference to the
     * fragment.
     */
    private static final class DeviceTypeClickListener implements DialogInterface.OnClickListener {

        /** {@inheritDoc} */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final AlertDialog parentDlg = (AlertDialog) dialog;
            final Activity owner = parentDlg.getOwnerActivity();

            final DeviceTypeAdapter adapter = (DeviceTypeAdapter) parentDlg.getListView().getAdapter();

            LOGGER.debug("Selected: " + adapter.getItem(which).name());
            final DeviceType dev = adapter.getItem(which);
            PiwikAnalytics.trackEvent("ManageDevices", "ManageDeviceAdd_" + dev.toString());
            // The manager is created for the dialog's owner activity and the adapter's measurement
            // type; a null result is only logged and nothing starts.
            final DeviceManager manager = dev.getReaderLibrary().createManager(owner, adapter.getItem(which),
                    adapter.msmtType);

            if (manager != null) {
                manager.startManage();
            } else {
                LOGGER.error("No third party manager available for {} ({})", adapter.getItem(which), adapter.msmtType);
            }
        }

    };
}

/*
 * Lists, for each device profile that has manageable device types, one card showing the device
 * configured for that measurement type or an add prompt when none is configured. onCreate groups
 * the profiles' allowed device types by profile id, loads one row per measurement type from the
 * device-management content provider, and binds those rows through DeviceListAdapter. While the
 * activity is started, a content observer refreshes the shown rows when provider data changes. NFC
 * foreground dispatch is switched on in onResume and off in onPause. When a BLE reader becomes
 * available, the coarse location permission is checked or requested with code 101, and a granted
 * result enables Bluetooth and launches DeviceReaderLaunchTask for the stored reader.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.blereader.ble.AsyncTaskBleReader;
import at.ac.valvorix.blereader.ble.BleDeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.thirdparty.BleReaderManager;
import at.ac.valvorix.herzmobil2.R;

import app.bluetooth.BluetoothHelper;
import app.nfc.NfcHelper;
import app.auth.ui.LocalAuthenticator;
import app.observation.db.QueryHelper;
import app.device.profile.DeviceConfig;
import app.device.profile.DeviceProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device card view showing the currently configured device per measurement type and add device buttons for
 * those measurement types without a configured device.
 */
public class ManageDeviceCardActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback, BleReaderManager.BleReaderListener {

    static final Logger LOGGER = LoggerFactory.getLogger(ManageDeviceCardActivity.class);

    /**
     * Stays null when no profile has manageable device types, because onCreate then builds no
     * adapter; DeviceChangeObserver checks for null before touching it.
     */
    private DeviceListAdapter adapter;
    /**
     * Maps a profile id (the measurement type) to its allowed device types; groupDevicesByType
     * adds only profiles whose list is non-empty.
     */
    Map<String, List<DeviceType>> devicesByType;

    /**
     * Passed to NfcHelper.enableDispatch in onResume; it targets this activity class again.
     */
    private PendingIntent pendingIntent;
    private LocalAuthenticator authenticator;

    /**
     * Registered in onStart and unregistered in onStop, so provider changes refresh the list only
     * while the activity is visible.
     */
    private ContentObserver contentObserver = new DeviceChangeObserver();

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PiwikAnalytics.trackScreen(this);

        LOGGER.debug("onCreate - intent: " + getIntent());

        // FLAG_ACTIVITY_SINGLE_TOP makes an intent fired through this PendingIntent reuse the
        // instance already on top instead of stacking a new one; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ManageDeviceCardActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);

        setContentView(R.layout.manage_device_card);

        RecyclerView deviceList = (RecyclerView) findViewById(android.R.id.list);

        View emptyView = findViewById(android.R.id.empty);

        // Kept as a field so its keys decide which measurement types get cards.
        devicesByType = groupDevicesByType(this);

        // With no manageable types only the empty view is shown and no adapter is set.
        if (devicesByType.isEmpty()) {
            // the list view is empty
            deviceList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            deviceList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            deviceList.setLayoutManager(new LinearLayoutManager(this));
            deviceList.setHasFixedSize(true);

            // Entries come from provider rows for the grouped profile ids only, so a type without
            // a provider row gets no card.
            adapter = new DeviceListAdapter(createEntries(devicesByType));
            // The listener must be set before the adapter reaches the RecyclerView, because
            // onCreateViewHolder copies it into each row view when the row is created.
            adapter.setClickListener(new ManagedDeviceClickListener(this, deviceList));

            deviceList.setAdapter(adapter);
        }

        updateTitle();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOGGER.debug("ManagedDeviceActivity.onOptionsItemSelected: " + item);

        switch (item.getItemId()) {
            case R.id.menu_help:
                GuiUtil.showHelpDialog(getFragmentManager(), R.layout.manage_devices_help);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        NfcHelper.disableDispatch(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Activity.onRequestPermissionsResult only exists from API 23, so older platforms skip the
        // super call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        LOGGER.debug(".onRequestPermissionsResult: {}", requestCode);
        switch (requestCode) {
            // 101 is the request code used by onReaderAvailable, both for real requests and for
            // its direct call when the permission is already held.
            case 101:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOGGER.info("BLib.onRequestPermissionsResult: user accepted permission");
                    // reader is only set by onReaderAvailable; without it a grant has nothing to
                    // launch.
                    if (reader != null) {
                        // The reader launch task is handed to BluetoothHelper, so it runs in the
                        // Bluetooth-enabling flow rather than directly from here.
                        BluetoothHelper.enableBluetooth(this, new DeviceReaderLaunchTask(this), null);
                    } else {
                        LOGGER.warn(
                                "Got back from requesting permissions for ble reader, but no reader pending - ignoring");
                    }
                } else {
                    LOGGER.warn("User did not grant permission - we won't be able to scan nor add devices");

                    // On denial the stored reader is left as it is and only an error dialog is
                    // shown.
                    new AlertDialog.Builder(this).setIcon(R.drawable.error_74x74)
                            .setTitle(R.string.permission_required_missing_location_title)
                            .setMessage(R.string.permission_required_missing_location_message).show();
                }
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.debug("onResume");
        NfcHelper.enableDispatch(this, pendingIntent);

        // Created once per activity instance and reused on later resumes.
        if (this.authenticator == null) {
            this.authenticator = new LocalAuthenticator(this);
        }
        // The result is only logged here; the activity stays usable whatever it returns.
        final boolean allowed = authenticator.authenticateFromIntent();
        if (allowed) {
            LOGGER.debug("Authenticator has allowed access");
        }
        onUserInteraction();
    }
    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        LOGGER.debug("onStart");
        // notifyForDescendants is true, so changes on child URIs below CONTENT_URI also arrive;
        // DeviceChangeObserver reads the measurement type from the last segment of such a URI.
        getContentResolver().registerContentObserver(SrcDevMgmtColumns.CONTENT_URI, true, contentObserver);
        LOGGER.debug("SrcDevMgmtObserver registered");
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        LOGGER.debug("onStop");
        getContentResolver().unregisterContentObserver(contentObserver);
        LOGGER.debug("SrcDevMgmtObserver unregistered");
    }

    /**
     * Walks every profile from DeviceConfig and keys each non-empty type list by the profile id;
     * the HashMap gives no ordering, so card order follows the provider query, not the profile
     * list.
     */
    private static Map<String, List<DeviceType>> groupDevicesByType(Context context) {
        final HashMap<String, List<DeviceType>> map = new HashMap<>();

        for (final DeviceProfile profile : DeviceConfig.getInstance().getProfiles()) {
            final List<DeviceType> types = listDevicesForType(context, profile);
            if (!types.isEmpty()) {
                map.put(profile.getId(), types);
            }
        }

        return map;
    }

    /**
     * Set by onReaderAvailable and read when the permission result arrives; both stay set after
     * use.
     */
    AsyncTaskBleReader reader;
    BleDeviceType readerInfo;

    @Override
    public void onReaderAvailable(AsyncTaskBleReader reader, BleDeviceType readerInfo) {
        LOGGER.debug("onBleReaderExecute: {}", reader);
        this.reader = reader;
        this.readerInfo = readerInfo;
        // Both branches below request ACCESS_COARSE_LOCATION with code 101; they differ only in
        // what they log.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LOGGER.warn("ACCESS_COARSE_LOCATION NOT GRANTED - will ask user");

            // should we show an explanation to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                LOGGER.warn("Requesting location (coarse) permission AFTER user DECLINED it previously");

                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        101);
            } else {
                LOGGER.debug("Requesting location (coarse)");
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        101);
            }

        } else {
            LOGGER.info("ACCESS_COARSE_LOCATION is granted");
            // When the permission is already held, a one-element granted result is fed straight
            // into the result handler so the Bluetooth enabling path is the same as after a user
            // grant.
            onRequestPermissionsResult(101,
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        }
    }

    private void updateTitle() {
        // Relies on the declaration order of AccountStatus: any status declared after
        // SERVICE_KNOWN shows the account name as title, otherwise the app name is shown.
        if (AccountUtils.getAccountStatus(this).ordinal() > AccountUtils.AccountStatus.SERVICE_KNOWN.ordinal()) {
            setTitle(Html.fromHtml(AccountUtils.getAccount(this).name));
        } else {
            setTitle(Html.fromHtml(getResources().getString(R.string.app_name)));
        }
    }

    private Collection<ManagedDeviceEntry> createEntries(Map<String, List<DeviceType>> devicesByType) {
        final Set<String> types = devicesByType.keySet();
        // The type keys become the query's selection arguments, one per measurement type.
        return ManagedDeviceEntry.loadEntries(getApplicationContext(), types.toArray(new String[types.size()]));
    }

    /**
     * Maps measurement type specific device list into the respective enumeration.
     * 
     * @param ctx
     *            context used to look up the configured device list
     * @param profile
     *            profile whose id is the measurement type
     * @return list of available devices for selected measurement type
     */
    private static List<DeviceType> listDevicesForType(Context ctx, DeviceProfile profile) {
        // The profile id doubles as the name of a string-array resource listing device type names.
        String id = profile.getId();
        LOGGER.debug("listDevicesForMsmtType {}", id);

        // getIdentifier returns 0 when no array with that name exists, which leads to the
        // empty-list branch.
        final int resourceId = ctx.getResources().getIdentifier(id, "array", ctx.getPackageName());

        final List<DeviceType> list;
        if (resourceId > 0) {
            final String[] array = ctx.getResources().getStringArray(resourceId);

            list = new ArrayList<DeviceType>(array.length);

            // Each name must match a DeviceType constant exactly; for an array of two names where
            // one is blocked by the profile and the other is not a DeviceType constant, the result
            // is an empty list and the profile gets no card.
            for (String item : array) {
                try {
                    final DeviceType deviceType = DeviceType.valueOf(item);
                    if (!profile.isDeviceTypeBlocked(deviceType)) {
                        LOGGER.debug("adding type {}", item);
                        list.add(deviceType);
                    } else {
                        LOGGER.debug("DeviceType: {} is blocked for {} via configuration", deviceType, id);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Ignoring invalid device type for managed devices: " + item);
                }
            }
        } else {
            LOGGER.debug("No devices configured to manage {}", id);
            // An immutable empty list; callers only check isEmpty on it.
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * Recomputes the whole grouping each call; true as soon as one profile has at least one
     * allowed, valid device type.
     */
    public static boolean hasManagedDevices(Context ctx) {
        return !groupDevicesByType(ctx).isEmpty();
    }

    /**
     * Built on a main-looper Handler so onChange runs on the UI thread, where adapter calls are
     * allowed.
     */
    private final class DeviceChangeObserver extends ContentObserver {

        protected DeviceChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        /** {@inheritDoc} */
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /** {@inheritDoc} */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LOGGER.debug("onChange: {}", selfChange);
            // Rebinds the entries the adapter already holds; it does not reload them from the
            // provider.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            LOGGER.debug("onChange: {} - {}", selfChange, uri);
            if (adapter != null) {
                // The last URI segment is treated as a measurement type; updateEntry reloads that
                // row and returns its position for a single-row rebind.
                adapter.notifyItemChanged(adapter.updateEntry(uri.getLastPathSegment()));
            }
        }
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

        /**
         * A private ArrayList copy, so updateEntry can replace items by index whatever collection
         * was passed in.
         */
        final List<ManagedDeviceEntry> entries;

        private View.OnClickListener clickListener;

        public DeviceListAdapter(Collection<ManagedDeviceEntry> entries) {
            this.entries = new ArrayList<>();
            this.entries.addAll(entries);
        }

        /** {@inheritDoc} */
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {

            final ManagedDeviceEntry entry = entries.get(position);

            // A row counts as configured only when both its display name and its connection are
            // non-empty.
            if (entry.isConfigured()) {
                holder.descriptionText.setText(Html.fromHtml(entry.humanReadable));
                holder.statusIcon.setImageResource(R.drawable.manage_device_remove_24dp);
                // The connection is shown only when it is a valid Bluetooth address, which the
                // platform check accepts only in upper-case colon-separated form; any other
                // connection value shows blank.
                if (BluetoothAdapter.checkBluetoothAddress(entry.connection)) {
                    holder.connectionText.setText(entry.connection);
                } else {
                    holder.connectionText.setText("");
                }
                holder.connectionText.setVisibility(View.VISIBLE);

                // String.valueOf turns a null device type into the text null, so the next line
                // checks for null and uses 0 instead of looking up a resource.
                final String deviceTypeName = String.valueOf(entry.deviceType).toLowerCase(Locale.US);
                // For a device type constant FOO the drawable looked up is device_type_foo; 0
                // means no such drawable.
                final int resourceId = entry.deviceType == null ? 0 : getResources().getIdentifier(String.format(Locale.US, "device_type_%s", deviceTypeName),
                        "drawable", getPackageName());
                if (resourceId > 0) {
                    holder.typeIcon.setImageResource(resourceId);
                } else {
                    // No drawable is set on this path, so the type icon keeps whatever image the
                    // view already had.
                    LOGGER.debug("No device type specific drawable for (will set msmt type based one) " + deviceTypeName);
                }
                LOGGER.debug("{} -> {} -> {}", entry.msmtType, deviceTypeName, holder.descriptionText.getText());
            } else {
                holder.descriptionText.setText(R.string.manage_device_undefined);
                holder.statusIcon.setImageResource(R.drawable.manage_device_add_24dp);
                holder.connectionText.setVisibility(View.GONE);
                // Unconfigured rows use the drawable for the measurement type.
                holder.typeIcon.setImageDrawable(MeasurementHelper.getTypeDrawable(entry.msmtType.toString()));
                LOGGER.debug("{} not configured", entry.msmtType);
            }
            // The card title is the string resource named by the lower-cased measurement type; the
            // title is hidden when no such resource exists.
            final int resourceId = getResources().getIdentifier(entry.msmtType.toLowerCase(Locale.US), "string", getPackageName());
            if (resourceId > 0) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(resourceId);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

        }

        /** {@inheritDoc} */
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches row views itself.
            final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.managed_devices_entry, parent,
                    false);

            LOGGER.debug("onCreateViewHolder: ClickListener: {} ", clickListener);
            // Holders created before setClickListener get a null listener, since the listener is
            // copied only here.
            rootView.setOnClickListener(clickListener);

            return new DeviceViewHolder(rootView);
        }

        /** {@inheritDoc} */
        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * Returns the adapter so the call can be chained.
         */
        public RecyclerView.Adapter setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        /**
         * Linear search by measurement type; on a match only that type is reloaded from the
         * provider and swapped in at the same index. The return value is the matching index, or
         * entries.size() when nothing matches. If the reload returns no row, iterator().next()
         * throws NoSuchElementException.
         */
        public int updateEntry(String msmtType) {
            int pos = 0;
            for (ManagedDeviceEntry entry : entries) {
                if (entry.msmtType.equals(msmtType)) {
                    LOGGER.debug("updateManageDevice: Found {} at position {}", msmtType, pos);
                    final Collection<ManagedDeviceEntry> list = ManagedDeviceEntry.loadEntries(getApplicationContext(),
                            new String[] { msmtType });
                    final ManagedDeviceEntry updatedEntry = list.iterator().next();
                    entries.set(pos, updatedEntry);
                    break;
                }
                pos++;
            }
            return pos;
        }

        /**
         * Caches the row's child views so binding does not repeat findViewById.
         */
        protected class DeviceViewHolder extends RecyclerView.ViewHolder {

            protected ImageView typeIcon;
            protected TextView titleText;
            protected TextView descriptionText;
            protected TextView connectionText;
            protected ImageView statusIcon;
            public final View rootView;

            private DeviceViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;

                typeIcon = (ImageView) rootView.findViewById(R.id.mgmt_dev_msmt_type_icon);
                titleText = (TextView) rootView.findViewById(R.id.mgmt_dev_title);
                descriptionText = (TextView) rootView.findViewById(R.id.mgmt_dev_human_readable);
                connectionText = (TextView) rootView.findViewById(R.id.mgmt_dev_connection);
                statusIcon = (ImageView) rootView.findViewById(R.id.mgmt_dev_msmt_type_status);
            }
        }

    }

    /**
     * A snapshot of one provider row; fields are final, so a change is applied by replacing the
     * whole entry.
     */
    static class ManagedDeviceEntry {

        final String msmtType;
        final String humanReadable;
        final DeviceType deviceType;
        final String connection;
        final String lastSeen;

        private ManagedDeviceEntry(String msmtType, String humanReadable, DeviceType deviceType, String connection,
                String lastSeen) {
            this.msmtType = msmtType;
            this.humanReadable = humanReadable;
            this.deviceType = deviceType;
            this.connection = connection;
            this.lastSeen = lastSeen;
        }

        public boolean isConfigured() {
            return !(TextUtils.isEmpty(humanReadable) || TextUtils.isEmpty(connection));
        }

        /**
         * Returns one entry per returned row, in cursor order; a null or closed cursor yields an
         * empty list.
         */
        public static Collection<ManagedDeviceEntry> loadEntries(Context context, String[] types) {

            final List<ManagedDeviceEntry> dev = new ArrayList<ManagedDeviceEntry>();

            final ContentResolver resolver = context.getContentResolver();

            // The selection appends QueryHelper's placeholder text for types.length values to the
            // MSMT_TYPE column name, with the types as selection arguments; all columns are
            // requested.
            final Cursor cursor = resolver.query(SrcDevMgmtColumns.CONTENT_URI, null,
                    "MSMT_TYPE" + QueryHelper.createPlaceholders(types.length), types, null);

            if (cursor != null && !cursor.isClosed()) {
                // Column indexes are resolved once before the loop; they are -1 for a column
                // absent from the cursor.
                final int idMsmtType = cursor.getColumnIndex("MSMT_TYPE");
                final int idName = cursor.getColumnIndex("HUMAN_READABLE");
                final int idDeviceType = cursor.getColumnIndex("DEVICE_TYPE");
                final int idPattern = cursor.getColumnIndex("CONNECTION");
                final int idLastSeen = cursor.getColumnIndex("LAST_SEEN");
                while (cursor.moveToNext()) {
                    DeviceType deviceType = null;
                    try {
                        // A null stored name makes valueOf throw NullPointerException and an
                        // unknown name throws IllegalArgumentException; both leave the device type
                        // null for that entry.
                        deviceType = DeviceType.valueOf(cursor.getString(idDeviceType));
                    } catch (NullPointerException | IllegalArgumentException e) {
                        LOGGER.debug("No device type configured yet");
                    }
                    final ManagedDeviceEntry entry = new ManagedDeviceEntry(cursor.getString(idMsmtType),
                            cursor.getString(idName), deviceType, cursor.getString(idPattern), cursor.getString(idLastSeen));

                    dev.add(entry);
                }
                // The cursor is closed only after the loop completes normally.
                cursor.close();
            }

            return dev;
        }

    }

}

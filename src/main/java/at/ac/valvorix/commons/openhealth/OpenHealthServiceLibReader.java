/*
 * Runs one Bluetooth health-device read as an AsyncTask and reports its outcome to a
 * ResultReceiver as status codes 1 (running), 3 (OK) or 2 (error). The background step first makes
 * sure Bluetooth is on. It then works out which bonded device to use, from the passed MAC, the
 * saved preference, the only suitable device or a blocking selection dialog. Next it binds the
 * OpenHealthService, sends code 500 for that device and waits until the agent disconnects or the
 * service goes quiet. Messages from the service reach StatusHandler through the messenger; it
 * collects measurements, power data and the last status code. onPostExecute or onCancelled turns
 * that shared handler state into the result bundle.
 */
package at.ac.valvorix.commons.openhealth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import phd.manager.agent.Agent;

import ieee_11073.part_20601.asn1.INT_U16;
import ieee_11073.part_20601.asn1.PowerStatus;
import ieee_11073.part_20601.phd.dim.DIM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bn.types.BitString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads X73 measurements from a paired Bluetooth health device through the {@link OpenHealthService} and reports
 * the result to the given {@link ResultReceiver}.
 */
public class OpenHealthServiceLibReader extends AsyncTask<String, Void, ArrayList<Measurement>> {

    static final Logger logger = LoggerFactory.getLogger(OpenHealthServiceLibReader.class);

    /**
     * Built once for the class and only read afterwards, by findSuitableBondedDevices.
     */
    private static final HashSet<Integer> suitableMajorClasses = createSuitableMajorClasses();

    /**
     * Ensures Bluetooth is enabled - if it isn't, the user is asked to enable it and we wait for the answer
     */
    private void ensureBluetoothEnabled() {
        // A null adapter means the device has no Bluetooth at all; this method only logs that and
        // returns, so the caller carries on.
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) { //--bt not available on device
            logger.error("Device has no BT");
        } else { //--bt available but might not be enabled
            // Only a disabled adapter needs the prompt; an enabled one returns at once without
            // touching the UI.
            if (!ba.isEnabled()) {
                logger.warn("Bt not enabled - showing DLG");
                // One-shot latch handed to both dialog listeners, so the background thread resumes
                // on either answer, OK or cancel.
                final CountDownLatch latch = new CountDownLatch(1);

                // The builder is prepared on the calling background thread, but the dialog is
                // shown through runOnUiThread because views must be created on the UI thread.
                final AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setIcon(R.drawable.bluetooth)
                        .setMessage(R.string.cha_bt_enable_hint_dlg_msg)
                        .setTitle(R.string.cha_bt_enable_hint_dlg_title)
                        .setPositiveButton(android.R.string.ok, new EnableBluetoothListener(this, latch, ba))
                        .setOnCancelListener(new BluetoothDeclineListener(this, latch));

                //--wait for enabling BT before proceeding
                activity.runOnUiThread(new ShowEnableDialogRunnable(this, b));

                try {
                    // Blocks the background thread until the latch reaches zero; this method must
                    // therefore never run on the UI thread, or the dialog that releases it could
                    // never be answered.
                    latch.await();
                } catch (InterruptedException e) {
                    logger.error("Broken latch while waiting for BT to be enabled: " + e);
                }
            } else {
                logger.info("Bt is enabled");
            }
        }
    }

    /**
     * The devices {@link BluetoothClass#getMajorDeviceClass() major class} of interest
     */
    private static HashSet<Integer> createSuitableMajorClasses() {
        // A HashSet keeps membership checks cheap while the bonded devices are scanned.
        final HashSet<Integer> s = new HashSet<Integer>();

        s.add(BluetoothClass.Device.Major.HEALTH);  // 0x900 = 2304
        s.add(BluetoothClass.Device.Major.UNCATEGORIZED);  // 0x1f00 = 7936

        return s;
    }

    /**
     * Find the bonded devices of a suitable major class
     */
    private ArrayList<BluetoothDevice> findSuitableBondedDevices() {
        // Reads the default adapter again rather than caching it, so this call follows whatever
        // ensureBluetoothEnabled left in place.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        final ArrayList<BluetoothDevice> cs = new ArrayList<>();

        // An empty bonded set skips the loop and gives an empty list, which doInBackground treats
        // as "no automatic choice".
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice d : pairedDevices) {
                logger.debug("BT class of device: " + d.getAddress()
                        + " - " + d.getBluetoothClass().getMajorDeviceClass()
                        + "/" + d.getBluetoothClass().getDeviceClass());
                // Only the major class counts; the minor device class is logged but ignored, so
                // any device whose major class is health or uncategorised is offered.
                if (suitableMajorClasses.contains(d.getBluetoothClass().getMajorDeviceClass())) {
                    logger.debug("BT device is of suitable major class");
                    cs.add(d);
                }
            }
        }

        return cs;
    }

    /**
     * Called once at the end of doInBackground, whether the read finished, timed out or was
     * cancelled.
     */
    final void unbindHealthService() {
        logger.debug("Unbinding open health service");
        // serviceBound is used as the bound marker and is cleared only after a successful
        // unbind. A second call therefore just logs a warning.
        if (serviceBound) {
            // unbindService can throw if the connection is no longer registered; the exception is
            // caught so the background task still returns its measurements.
            try {
                this.activity.unbindService(serviceConnection);
                logger.debug("unbinding service ");
                serviceBound = false;
                // Dropping the messenger makes later sendMessage calls log and return instead of
                // sending to a dead service.
                serviceMessenger = null;
            } catch (Exception e) {
                logger.warn("Couldn't unbind service - already unbound?: " + e);
            }
        } else {
            logger.warn("Couldn't unbind from service - not bound");
        }
    }

    /**
     * Must be built on a thread with a Looper, normally the UI thread, because the no-argument
     * Handler constructor in StatusHandler binds to the current thread's Looper.
     */
    public OpenHealthServiceLibReader(Activity activity, ResultReceiver callback) {
        this.resultReceiver = callback;
        // The progress dialog lives as long as this reader; cancelling it goes to
        // ProgressCancelListener, which is given this task.
        progressDialog = new Dialog(activity);
        progressDialog.setTitle(activity.getString(R.string.cha_dlg_device_read_title));
        progressDialog.setContentView(R.layout.felica_progress);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));

        // findViewById works only after setContentView has inflated the layout, hence this order.
        progressText = (TextView) progressDialog.findViewById(R.id.felica_progress_text);
        this.activity = activity;
        // The handler keeps the status text view so service messages can update it directly on the
        // Looper thread.
        handler = new StatusHandler(progressText);
        // Wrapping the handler in a Messenger makes anything sent to this messenger end up in
        // StatusHandler.handleMessage.
        messenger = new Messenger(handler);
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the thread that called execute, so the dialog appears before any
        // background work starts.
        progressDialog.show();
        if (resultReceiver != null) {
            // The running status goes out before the permission check, so a caller can get status
            // 1 even when the check below throws.
            resultReceiver.send(1, Bundle.EMPTY); // status running
        }
        // The permission is checked through the PackageManager against this app's own package
        // name.
        final PackageManager pm = activity.getPackageManager();
        final int permCheck = pm.checkPermission(Manifest.permission.BLUETOOTH, activity.getPackageName());
        if (permCheck == PackageManager.PERMISSION_GRANTED) {
            // ALL GOOD
        } else {
            // Thrown from onPreExecute, so it surfaces at the execute call and doInBackground
            // never runs.
            throw new IllegalStateException("Your app doesn't declare 'android.permission.BLUETOOTH' permission - won't be able to use mCESL");
        }
    }

    /**
     * Maps the last agent status to an error code, or delivers the measurements if the status is not an error
     */
    @Override
    protected void onPostExecute(ArrayList<Measurement> result) {
        logger.debug("onPostExecute: " + result);
        // Dismissed only when still visible, since the user may already have cancelled it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // doInBackground returns the handler's measurement list, which is created with the
        // handler; a null result sends error code 0.
        if (result != null) {
            // The switch reads the last status the handler recorded, not the sequence of them.
            // Example: messages 102, 108, 110, 112, 106 leave 106 and give OK; messages stopping
            // after 112 give error 3. If nothing status-changing arrived, the initial 109 gives
            // error 1.
            switch (handler.status) {
                case 102:
                    logger.info("We have a connected BT channel to the box, but nothing more -> No device attached to Box");
                    sendError(2);
                    break;
                case 108:
                case 109:
                    logger.info("We have an agent, but not a connected channel -> BT comm not ok");
                    sendError(1);
                    break;
                case 110:
                    logger.info("We have an operating agent -> ?");
                    sendError(3);
                    break;
                case 112:
                    logger.info("We have an agent w/ valid MDS -> Box->Dev comm ok");
                    sendError(3);
                    break;
                // Reached for 106 and 113, the two recorded codes not listed above. The OK result
                // may still hold an empty list.
                default:
                    logger.info("Agent status is not errorous: " + handler.status);
                    sendResultOk(result);
                    break;
            }
        } else {
            sendError(0);
        }
    }

    @Override
    protected void onCancelled() {
        logger.debug(".onCancelled");
        // AsyncTask calls onCancelled(Result) on cancellation; that override below does not call
        // super, so this no-argument method is not reached through it.
        super.onCancelled();
    }

    /**
     * Pops-up a dialog asking the user to turn on the box, which might be off
     */
    public static final class TurnOnBoxDialog extends DialogFragment {

        /**
         * The class name doubles as the fragment tag for show().
         */
        private final static String fragmentTag = TurnOnBoxDialog.class.getName();
        /**
         * Resolved once when the class loads; used only to look up the device name for the
         * message.
         */
        private static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * One-shot latch: after the first dismissal a second showAndWait on the same instance
         * would not block, so a new instance is needed for each wait.
         */
        private CountDownLatch dismissLatch = new CountDownLatch(1);
        /** The result returned once the dialog is dismissed */
        boolean confirmed = DEFAULT_APPROVED;
        /**
         * The static constant is set before any instance exists, so the instance field above
         * already reads true.
         */
        private static final boolean DEFAULT_APPROVED = true;

        public TurnOnBoxDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            logger.debug("onCreate");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The MAC comes from the ARG_MAC argument; doInBackground may put null there when no
            // device could be chosen.
            final String requestedDeviceMac = getArguments().getString(ARG_MAC);
            // A known MAC is turned into the remote device's name, wrapped in HTML line breaks for
            // the formatted message; with no MAC the placeholder is an empty string.
            final String deviceName = (requestedDeviceMac != null) ? String.format("<br/>%s<br/>", bluetoothAdapter.getRemoteDevice(requestedDeviceMac).getName()) : "";

            builder.setTitle(R.string.cha_dlg_turnOn_agent_title)
                    .setPositiveButton(Html.fromHtml("<b>OK</b>"), new ConfirmDeviceListener(this))
                    .setMessage(Html.fromHtml(getActivity().getString(R.string.cha_dlg_turnOn_agent_msg, deviceName)))
                    .setNegativeButton(R.string.cha_dlg_turnOn_agent_bt_forget, new ForgetDeviceListener(this));

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Counting down here, after the framework's dismissal handling, frees the thread
            // blocked in showAndWait.
            dismissLatch.countDown();
        }

        /**
         * Shows the dialog and blocks until it is dismissed
         */
        public boolean showAndWait(FragmentManager supportFragmentManager) {
            // Not cancelable, so the back button cannot close the dialog without a listener
            // deciding the answer.
            setCancelable(false);

            try {
                // show() commits a fragment transaction; it throws IllegalStateException when the
                // activity can no longer take one, and the await is then skipped.
                show(supportFragmentManager, fragmentTag);
                // Blocks the caller until onDismiss runs, so this must be called off the UI
                // thread, as doInBackground does.
                dismissLatch.await();
            } catch (InterruptedException e) {
                logger.debug("Broken latch while waiting for box to be turned on");
            } catch (IllegalStateException e) {
                logger.error("Couldn't show dialog while waiting for OK dialog: " + e);
            }

            // If showing failed, no listener ran and the default true is returned, so the read
            // goes ahead.
            return confirmed;
        }
    }

    /**
     * Lets the user select one of several suitable paired devices
     */
    public static final class DeviceSelectionDialog extends DialogFragment {

        private static final String fragmentTag = DeviceSelectionDialog.class.getName();
        /**
         * One-shot like the other dialog: each instance supports one showAndWaitForSelection call.
         */
        private CountDownLatch dismissLatch = new CountDownLatch(1);
        /**
         * Starts as null, which showAndWaitForSelection returns when nothing was picked.
         */
        String selectedAddress = DEFAULT_DEVICE;
        private static final String DEFAULT_DEVICE = null;

        public DeviceSelectionDialog() {
        }

        @Override
        public void onAttach(Activity activity) {
            logger.debug(".onAttach");
            super.onAttach(activity);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            logger.debug("onCreate");
            // ARG_DEVICES holds the parcelable list that doInBackground builds from
            // findSuitableBondedDevices.
            ArrayList<BluetoothDevice> devices = (ArrayList<BluetoothDevice>) getArguments().get(ARG_DEVICES);
            // Use the Builder class for convenient dialog construction
            String[] entries = new String[devices.size()];
            // Keeps entries index-aligned with the devices list, so a click position selects the
            // matching device.
            int i = 0;
            for (BluetoothDevice bd : devices) {
                String name = bd.getName();
                if (TextUtils.isEmpty(name)) {
                    name = bd.getAddress();
                }
                // Devices without a name are listed by MAC, so no row is blank.
                entries[i] = name;
                i++;
            }
            logger.debug("Entries: " + Arrays.asList(entries));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Passing -1 as the checked item starts the list with nothing selected. The click
            // listener gets both arrays to map a position back to a device.
            builder.setTitle(R.string.cha_dlg_select_agent_title)
                    .setSingleChoiceItems(entries, -1, new DeviceClickListener(this, entries, devices))
                    .setPositiveButton(R.string.cha_dlg_select_agent_bt_remember, new RememberSelectionListener(this))
                    .setNeutralButton(R.string.cha_dlg_select_agent_bt_once, new SelectOnceListener(this));

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Releases the thread waiting in showAndWaitForSelection whichever button closed the
            // dialog.
            dismissLatch.countDown();
        }

        /**
         * @return the MAC of the selected device, null if none was selected
         */
        public String showAndWaitForSelection(FragmentManager fragmentManager) {
            logger.debug(".waiting for answer...");

            try {
                // When show throws, the wait is skipped and the current selectedAddress, normally
                // still null, is returned.
                show(fragmentManager, fragmentTag);
                dismissLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                logger.error("Couldn't show dialog while waiting for open health reader - no active activity: " + e);
            }

            // selectedAddress is set by the listeners while the dialog is up; the latch makes sure
            // they have run before it is read.
            return selectedAddress;
        }

        public String getPreviousSelection() {
            // Uses the same preference key that doInBackground reads, returning null when nothing
            // was saved.
            return ApplicationConfigPreferences.getAppPreferences((Context) getActivity()).getString(PREF_LAST_SELECTED_DEVICE, DEFAULT_DEVICE);
        }

        final void savePreviousSelection() {
            final SharedPreferences.Editor edit = ApplicationConfigPreferences.getAppPreferences((Context) getActivity()).edit();
            // Stores the current selection under the key doInBackground checks first, so later
            // reads with no MAC skip the dialog.
            edit.putString(PREF_LAST_SELECTED_DEVICE, selectedAddress);
            edit.apply();
        }

        public static void clearPreviousSelection(Context context) {
            final SharedPreferences.Editor edit = ApplicationConfigPreferences.getAppPreferences(context).edit();
            // Static and context-based so the saved device can be forgotten without creating a
            // dialog.
            edit.remove(PREF_LAST_SELECTED_DEVICE);
            edit.apply();
        }
    }

    /**
     * Battery level and power status reported by the agent's MDS
     */
    public static class PowerMgmtData implements Parcelable {

        /**
         * Android needs a public static CREATOR field to rebuild this Parcelable from a Parcel.
         */
        public static final Parcelable.Creator<PowerMgmtData> CREATOR = new PowerMgmtDataCreator();
        /**
         * May be null when the agent's MDS had no power status attribute.
         */
        private final X73PowerStatus powerStatus;
        /**
         * -1 when no battery charge level could be read.
         */
        private final int batteryLevel;

        PowerMgmtData(X73PowerStatus powerStatus, int batteryLevel) {
            this.powerStatus = powerStatus;
            this.batteryLevel = batteryLevel;
        }

        public static PowerMgmtData create(X73PowerStatus powerStatus, int batteryLevel) {
            return new PowerMgmtData(powerStatus, batteryLevel);
        }

        public int getBatteryLevel() {
            return batteryLevel;
        }

        public X73PowerStatus getX73PowerStatus() {
            return powerStatus;
        }

        @Override
        public String toString() {
            // %% prints a literal percent sign. Example: level 80 on mains gives
            // "PowerMgmtData[Battery: 80%, PowerStatus: Mains:]: " followed by the hash code; a
            // null status prints "?".
            return String.format(Locale.US, "PowerMgmtData[Battery: %d%%, PowerStatus: %s]: %d",
                    batteryLevel, powerStatus != null ? powerStatus.toString() : "?", hashCode());
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Written as power status, then battery level; the creator must read back in that
            // order because a Parcel has no field names.
            parcel.writeParcelable(powerStatus, 0);
            parcel.writeInt(batteryLevel);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Wraps the X73 power status bit string
     */
    public static class X73PowerStatus implements Parcelable {

        /**
         * Each constant is one set bit parsed from a binary string, base 2: this one is 32768, the
         * next 16384, and the charging ones 128, 64 and 32. Each is passed to BitString.isSet.
         */
        private static final int ON_MAIN = Integer.valueOf("1000000000000000", 2);
        private static final int ON_BATTERY = Integer.valueOf("0100000000000000", 2);
        private static final int CHARGING_FULL = Integer.valueOf("0000000010000000", 2);
        private static final int CHARGING_TRICKLE = Integer.valueOf("0000000001000000", 2);
        private static final int CHARGING_OFF = Integer.valueOf("0000000000100000", 2);
        public static final Parcelable.Creator<X73PowerStatus> CREATOR = new X73PowerStatusCreator();
        /**
         * Reused on every toString call and cleared first, so each result starts empty.
         */
        private final StringBuilder toString = new StringBuilder();
        private final BitString powerStatus;

        private X73PowerStatus(BitString powerStatus) {
            this.powerStatus = powerStatus;
        }

        /**
         * Rejects null up front so the flag methods below can read the bit string without checks.
         */
        public static X73PowerStatus get(BitString powerStatus) {
            if (powerStatus == null) {
                throw new IllegalArgumentException("Must provide a power status bit string");
            }
            return new X73PowerStatus(powerStatus);
        }

        public boolean isChargingFull() {
            // Every flag method queries the wrapped bit string live; nothing is cached.
            return powerStatus.isSet(CHARGING_FULL);
        }

        public boolean isChargingOff() {
            return powerStatus.isSet(CHARGING_OFF);
        }

        public boolean isChargingTrickle() {
            return powerStatus.isSet(CHARGING_TRICKLE);
        }

        public boolean isOnBattery() {
            return powerStatus.isSet(ON_BATTERY);
        }

        public boolean isOnMains() {
            return powerStatus.isSet(ON_MAIN);
        }

        @Override
        public String toString() {
            // Parts are joined without separators except after "Mains:". Example: mains plus full
            // charge gives "Mains:ChargingFull", and with no flag set the result is empty.
            toString.setLength(0);
            toString.append(isOnMains() ? "Mains:" : "");
            toString.append(isOnBattery() ? "Battery" : "");
            toString.append(isChargingFull() ? "ChargingFull" : "");
            toString.append(isChargingTrickle() ? "ChargingTrickle" : "");
            toString.append(isChargingOff() ? "ChargingOff" : "");
            return toString.toString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Only the raw bytes of the bit string are written; the creator rebuilds the object
            // from them.
            parcel.writeByteArray(powerStatus.getValue());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Also held by the handler, which writes the status lines into it.
     */
    TextView progressText;
    final Activity activity;
    /**
     * Created in doInBackground just before binding; it is package-visible so code holding this
     * reader can release the wait.
     */
    CountDownLatch serviceLatch;
    private final ResultReceiver resultReceiver;
    /**
     * Null until the service connection supplies it and again after unbinding; sendMessage checks
     * it first.
     */
    Messenger serviceMessenger;
    /**
     * Set in bindHealthService and cleared only by a successful unbind.
     */
    private boolean serviceBound;


    /**
     * Runs on the Looper of the thread that built the reader. It turns service message codes into
     * shared state (agent, measurements, power data, last status) that the reader reads after
     * doInBackground finishes.
     */
    private static final class StatusHandler extends Handler {

        private final TextView statusText;
        private final Context context;
        private BluetoothDevice device;
        private Agent agent;
        /**
         * Null until an agent-plugged message (108) provides a transport description with a
         * parsable number.
         */
        private Integer specialisation = null;
        /**
         * Set by doInBackground just before it starts waiting, so disconnect messages that arrive
         * earlier run nothing.
         */
        private Runnable onDisconnect;
        /** ultimately the result of a specific xfer */
        private ArrayList<Measurement> measurements = new ArrayList<>();
        private PowerMgmtData powerMgmtData;
        /**
         * Starts at 109 and is changed only by codes 102, 106, 108, 110, 112 and 113;
         * onPostExecute maps its final value to a result.
         */
        private int status = 109;
        /**
         * Stays 0 until the first message; doInBackground then sees a very large gap and stops
         * waiting after its first 5-second poll.
         */
        private long lastMessageTime;

        public StatusHandler(TextView statusText) {
            this.statusText = statusText;
            // Uses the application context for strings, so texts can be built without the
            // activity.
            this.context = AppContext.getContext();
        }

        /**
         * The message to display while reading a device: in debug mode with the device MAC otherwise without
         */
        private CharSequence measurementText() {
            // In debuggable builds the device object is formatted into the text; the glucose
            // branch below replaces the message when specialisation is 2320.
            CharSequence msg = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_device_msmt_rcvd_debug, device) : context.getString(R.string.cha_dlg_device_msmt_rcvd);

            // The null check comes first because unboxing a null Integer in the comparison would
            // throw.
            if (specialisation != null && specialisation == 2320) {
                logger.debug("msmt rcvd for spec 2320 - GLUCOSE");
                msg = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_device_msmt_rcvd_debug_2320, device) : context.getString(R.string.cha_dlg_device_msmt_rcvd_2320);
            }
            return msg;
        }

        /**
         * Handling agent messages - all handling (datamodel, etc.) should be done here, while UI notification should be done in {@link #updateStatusText(Message)}
         */
        @Override
        public void handleMessage(Message msg) {
            logger.debug("Handle Msg: " + msg);
            // Every message counts as a sign of life, including codes this switch ignores.
            lastMessageTime = System.currentTimeMillis();
            // Data handling happens here; the text shown for the same code is chosen afterwards in
            // updateStatusText.
            switch (msg.what) {
                case 100:
                    logger.debug("App succesfully registered - opening channel");
                    break;
                case 101:
                    logger.debug("healt app unreg");
                    break;
                case 102:
                    //--channel created, which means connection to the agent established
                    logger.debug("The BT Channel to the agent has been successfully created");
                    // Records that the channel exists; onPostExecute maps this value to error 2 if
                    // nothing follows.
                    this.status = msg.what;
                    break;
                case 103:
                    logger.debug("channel destroyed");
                    // The disconnect callback releases doInBackground's wait; 109 below does the
                    // same, so either event ends the read.
                    if (onDisconnect != null) {
                        logger.debug("Running because of disconnect: " + onDisconnect);
                        onDisconnect.run();
                    } else {
                        logger.debug("Detected disconnect - nothing to run.");
                    }
                    break;
                case 104:
                    break;
                case 105:
                    logger.debug("read data done");
                    break;
                case 106:
                    logger.debug("msmt rcvd - adding to result");
                    status = msg.what;
                    // The message object is trusted to be a Measurement; the list is the same one
                    // doInBackground returns.
                    measurements.add((Measurement) msg.obj);
                    break;
                case 107:
                    logger.debug("msmt rcving");
                    break;
                case 108:
                    logger.debug("agent plugged");
                    this.status = msg.what;
                    // The agent is kept so a later 112 can read its MDS; without a prior 108 that
                    // read hits the null catch.
                    agent = (Agent) msg.obj;

                    logger.debug("Agent connected: " + agent);

                    // Parsed here because the text for this code, built just after in
                    // updateStatusText, depends on the specialisation.
                    specialisation = parseSpecialisation(agent.getTransportDescription());
                    break;
                case 109:
                    logger.debug("agent unplugged");
                    if (onDisconnect != null) {
                        logger.debug("Running because of agent unplugged: " + onDisconnect);
                        onDisconnect.run();
                    } else {
                        logger.debug("Detected disconnect - nothing to run.");
                    }
                    break;
                case 110:
                    logger.debug("agent operating");
                    status = msg.what;
                    break;
                case 112:
                    logger.info("MDS received -> the Box is talking to a valid device");
                    status = msg.what;
                    logger.debug("Operating on agent: " + agent);

                    // Power data is read as soon as the MDS arrives, so it is ready for either the
                    // OK or the error bundle.
                    readPowerMgmtData();
                    break;
                case 113:
                    logger.info("RLRQ received -> everything went well");
                    // 113 is not named in onPostExecute's switch, so it leads to the OK path.
                    status = msg.what;
                    break;
                default:
                    logger.debug("default handle msg: " + msg);
                    // Unknown codes go to the base Handler, which handles nothing itself.
                    super.handleMessage(msg);
            }

            // Runs after the state change so texts can use the agent and specialisation just set.
            updateStatusText(msg);
        }

        /**
         * Updates the status text with the given message - only for those messages that require a displayed status
         */
        private void updateStatusText(Message msg) {
            // Stays null for codes without a text, and the current status line is then left
            // unchanged.
            CharSequence text = null;
            switch (msg.what) {
                case 106:
                    logger.debug("msmt rcvd");
                    text = measurementText();
                    break;
                case 107:
                    logger.debug("update status text for msmt rcving");
                    text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_device_msmt_rcving_debug, device) : context.getString(R.string.cha_dlg_device_msmt_rcving);
                    break;
                case 109:
                    logger.debug("agent unplugged");
                    text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_agent_unplugged_debug, device) : context.getString(R.string.cha_dlg_agent_unplugged);
                    break;
                case 103:
                    logger.debug("channel destroyed");
                    text = context.getString(R.string.cha_dlg_device_disconnect);
                    break;
                case 108:
                    logger.debug("agent plugged");
                    text = agentPluggedText();
                    break;
                case 110:
                    text = operatingText();
                    break;
                case 104:
                    logger.debug("read data");
                    text = context.getString(R.string.cha_dlg_device_read_data);
                    break;
                default:
                    break;
            }

            // Only non-empty texts replace the shown line.
            if (!TextUtils.isEmpty(text)) {
                statusText.setText(text);
            }
        }

        /**
         * Reads the power management related data from the agent (if present)
         */
        private void readPowerMgmtData() {
            try {
                // A null agent or a missing MDS throws NullPointerException here, caught at the
                // end of the method.
                final DIM mds = agent.mdsHandler.getMDS();
                logger.debug("Retrieved MDS: " + mds);

                X73PowerStatus extractedPowerStatus = null;
                // -1 marks an unknown level when the attribute is missing or has an unexpected
                // type.
                int extractedBatteryLevel = -1;

                try {
                    // A NullPointerException anywhere in this lookup chain is treated as the
                    // attribute being absent; the power status then stays null.
                    final PowerStatus powerStatus = (PowerStatus) mds.getAttribute(MDC_ATTR_POWER_STAT).getAttributeType();
                    logger.info("Power Status Bit String: " + powerStatus.getValue());
                    extractedPowerStatus = X73PowerStatus.get(powerStatus.getValue());
                } catch (NullPointerException e) {
                    logger.warn("MDS Attributes does not contain power status information");
                }
                try {
                    // The attribute value is cast to INT_U16; a different type gives
                    // ClassCastException and the level stays -1.
                    final INT_U16 batteryChargeLevel = (INT_U16) mds.getAttribute(MDC_ATTR_BATT_CHARGE).getAttributeType();
                    extractedBatteryLevel = batteryChargeLevel.getValue();
                    logger.info("Battery Charge Level: " + extractedBatteryLevel);
                } catch (NullPointerException e) {
                    logger.warn("MDS Attributes does not contain battery charge level information: " + e);
                } catch (ClassCastException e) {
                    logger.warn("MDS Attributes does contain invalid battery charge level information: " + e);
                }

                // Created even when both parts are missing, giving (null, -1), so the result
                // bundles then carry power data with unknown values.
                powerMgmtData = PowerMgmtData.create(extractedPowerStatus, extractedBatteryLevel);
                logger.info("Power Mgmt data: " + powerMgmtData);
            } catch (NullPointerException e) {
                // Reached when there is no agent or MDS; powerMgmtData keeps its previous value,
                // null if never set.
                logger.error("No MDS object to be retrieved from the agent, despite we just received one");
            }
        }

        private CharSequence operatingText() {
            CharSequence text = null;
            text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_agent_operating_debug, device) : context.getString(R.string.cha_dlg_agent_operating);
            if (specialisation != null && specialisation == 2320) {
                logger.debug("operating for spec 2320 - GLUCOSE");
                text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_agent_operating_debug_2320, device) : context.getString(R.string.cha_dlg_agent_operating_2320);
            }
            return text;
        }

        /**
         * @return agent plugged in text (depending on device MAC and specialisation)
         */
        private CharSequence agentPluggedText() {
            logger.debug("getAgentPlugged text");
            CharSequence text = null;
            text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_agent_plugged_debug, device) : context.getString(R.string.cha_dlg_agent_plugged);
            if (specialisation != null && specialisation == 2320) {
                logger.debug("for spec 2320 - GLUCOSE");
                text = BuildInfo.debuggable ? context.getString(R.string.cha_dlg_agent_plugged_debug_2320, device) : context.getString(R.string.cha_dlg_agent_plugged_2320);
            }
            return text;
        }

        /**
         * Parses the device specialisation from the agent's transport description - the number after the first slash
         */
        private Integer parseSpecialisation(String spec) {
            // Null is returned for an empty description, no slash, a slash at index 0 or a
            // non-numeric tail.
            Integer toReturn = null;
            if (!TextUtils.isEmpty(spec)) {
                final int indexOfSlash = spec.indexOf("/");
                // Requires at least one character before the slash, so "/2320" yields null while
                // "x/2320" yields 2320.
                if (indexOfSlash > 0) {
                    try {
                        // Everything after the first slash is trimmed and parsed: "abc/ 2320 "
                        // gives 2320, while "abc/2320/1" fails and is logged.
                        toReturn = Integer.parseInt(spec.substring(indexOfSlash + 1).trim());
                    } catch (NumberFormatException e) {
                        logger.error(spec.substring(indexOfSlash + 1).trim() + " is not a valid numeric specialisation");
                    }
                }
            } else {
                logger.warn("Got empty transport description -> no device specialisation");
            }
            logger.debug("Returning spec: " + toReturn);
            return toReturn;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            logger.debug("Setting mdevice for Handler");
            this.device = device;
        }

        /**
         * Sets the callback run when the channel is destroyed or the agent is unplugged
         */
        public void setOnDisconnect(Runnable onDisconnect) {
            // Replacing the callback is enough to redirect disconnect handling; null turns it off.
            this.onDisconnect = onDisconnect;
        }
    }

    @Override
    protected ArrayList<Measurement> doInBackground(String... devices) {
        // Precondition: execute gets at least one string; the first is the device MAC, and null or
        // empty means the device must be chosen here.
        logger.debug("executing " + devices);
        // Every run is tracked once, before any Bluetooth work.
        PiwikAnalytics.trackEvent("X73Reader", "X73ReaderProcess");

        // May block on the enable dialog, so everything after it waits for the user's answer.
        ensureBluetoothEnabled();

        //--check if we have a device
        String address = devices[0];
        // A given MAC skips both device selection and the turn-on prompt and goes straight to the
        // lookup.
        if (TextUtils.isEmpty(devices[0])) {
            logger.info("We don't have a MAC address - let the user decide");

            DeviceSelectionDialog selectionDialog = new DeviceSelectionDialog();
            // The saved choice comes first; only with none saved are bonded devices scanned.
            address = ApplicationConfigPreferences.getAppPreferences((Context) activity).getString(PREF_LAST_SELECTED_DEVICE, DeviceSelectionDialog.DEFAULT_DEVICE);

            // Empty means nothing was saved, so the choice depends on how many suitable devices
            // are bonded.
            if (TextUtils.isEmpty(address)) {
                ArrayList<BluetoothDevice> suitableDevices = findSuitableBondedDevices();
                // With exactly one candidate no dialog is shown. With none the address stays
                // empty, and the later lookup fails and shows the no-device runnable.
                if (suitableDevices.size() == 1) {
                    //--if only a single device is available, simply connect there
                    address = suitableDevices.get(0).getAddress();
                }
                // Only here is the selection dialog shown; its result may be null if the user
                // picks nothing.
                if (suitableDevices.size() > 1) {
                    logger.debug("We do have multiple possible devices -> show selection dlg");
                    Bundle args = new Bundle();
                    args.putParcelableArrayList(ARG_DEVICES, suitableDevices);
                    selectionDialog.setArguments(args);
                    // Non-cancelable so the blocking wait ends only through the dialog buttons.
                    selectionDialog.setCancelable(false);

                    // Blocks this background thread until the dialog is dismissed.
                    address = selectionDialog.showAndWaitForSelection(this.activity.getFragmentManager());
                    logger.debug("Selected: " + address);
                }
            } else {
                logger.debug("We've a previously selected device: " + address);
            }

            // The turn-on prompt is shown on every run that did not get a MAC, even with a saved
            // device; it gets the address chosen above, possibly null.
            final TurnOnBoxDialog turnOnBoxDialog = new TurnOnBoxDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MAC, address);
            turnOnBoxDialog.setArguments(args);

            // A false answer cancels the task, which skips the binding block and later ends in
            // onCancelled instead of onPostExecute.
            if (!turnOnBoxDialog.showAndWait(this.activity.getFragmentManager())) {
                cancel(true);
            }
        }

        // Also skips binding when the cancel came from the progress dialog or the turn-on prompt.
        if (!isCancelled()) {
            // The handler gets the device, or null, before any message goes out, so status texts
            // and outgoing messages refer to it.
            final BluetoothDevice selectedDevice = findDeviceByAddress(address);
            handler.setDevice(selectedDevice);

            if (selectedDevice != null) {
                // A fresh latch per run, created before binding so a fast connection cannot count
                // down an older one.
                this.serviceLatch = new CountDownLatch(1);

                // Binds from this background thread; the work passed to the UI thread next also
                // gets the chosen address.
                bindHealthService();

                activity.runOnUiThread(new BindServiceRunnable(this, address));

                logger.debug("Waiting for service connection");

                try {
                    // Waits at most TIMEOUT_MILLIS, 5 seconds, for the connection; after that the
                    // task cancels itself.
                    if (!this.serviceLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                        logger.warn("We got an timeout while waiting for the sercice connection - cancel reader");
                        cancel(true);
                    }
                } catch (InterruptedException e) {
                    logger.error("Broken latch! " + e);
                }

                // Checked again because a timeout or the user may have cancelled during the
                // connection wait.
                if (!isCancelled()) {
                    // might have been cancelled in the meanwhile (user clicks cancel or service times out)
                    activity.runOnUiThread(new ShowReadingRunnable(this, address));

                    // Code 500 is the first request sent to the service, with the selected device
                    // attached.
                    sendMessage(500);

                    logger.debug("waiting for the magic to happen");
                    boolean finished = false;

                    // A new latch for this phase, released through DisconnectWaitCallback when the
                    // handler reports a disconnect.
                    final CountDownLatch latch = new CountDownLatch(1);
                    // Registered before waiting so a disconnect during the first poll is not
                    // missed.
                    handler.setOnDisconnect(new DisconnectWaitCallback(this, latch));

                    try {
                        while (!finished) {
                            // Polls in 5-second slices instead of one long wait so silence can be
                            // detected between polls.
                            finished = latch.await(5l, TimeUnit.SECONDS);
                            if (!finished) {
                                logger.debug("We reached a timeout while waiting for the disconnection");
                                // Measures silence from the last handled message. Example: the
                                // last message 3 s ago gives dT 3000 and another poll; 7 s ago
                                // ends the loop.
                                long deltaTMillis = System.currentTimeMillis() - handler.lastMessageTime;
                                // The loop ends either by a disconnect or when more than 5 seconds
                                // have passed without messages; it has no overall cap while
                                // messages keep coming.
                                if (deltaTMillis > 5000L) {
                                    logger.error("We didn't receive a message from the service for more than 5 seconds -> cancel");
                                    finished = true;
                                } else {
                                    logger.info("dT:" + deltaTMillis);
                                }
                            }
                        }
                        logger.debug("Magic happened");
                    } catch (InterruptedException e) {
                        logger.error("Broken latch! " + e);
                    }
                } else {
                    logger.warn("ServiceLibReader is cancelled already");
                }
            } else {
                // device not found
                activity.runOnUiThread(new ShowNoDeviceRunnable(this, address));
            }
        }

        //--unbinding happens only after the measurement is done/cancelled
        unbindHealthService();

        logger.debug("doInBackground done");
        // Returns the handler's own list, so results gathered up to a cancellation are still
        // delivered.
        return handler.measurements;
    }

    private void sendMessage(int status) {
        // Without a connected service messenger the request is dropped and only logged.
        if (serviceMessenger == null) {
            logger.debug("Health Service not connected.");
            return;
        }

        try {
            // Message.obtain with a null target sets what to the code and obj to the device; the
            // service receives it through the messenger.
            serviceMessenger.send(Message.obtain(null, status, handler.getDevice()));
        } catch (RemoteException e) {
            logger.warn("Unable to reach service.");
            e.printStackTrace();
        }
    }

    private void sendResultOk(ArrayList<Measurement> measurements) {
        logger.debug("Sending OK response w/ extra result msmst");

        PiwikAnalytics.trackEvent("X73Reader", "X73ReaderMsmt");

        // Without a receiver the measurements are only logged.
        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("at.ac.valvorix.pocDroid.mCesl.EXTRA_RESULT_MEASUREMENT", measurements);
            // Always false here, since the flag comes from a constant.
            bundle.putBoolean("at.ac.valvorix.pocDroid.mCesl.EXTRA_SORT_RESULT", DEFAULT_SORT_RESULT_MEASUREMENTS);

            // Power data is added only if a 112 message led to it being read.
            if (handler.powerMgmtData != null) {
                bundle.putParcelable("at.ac.valvorix.pocDroid.mCesl.EXTRA_POWER_MGMT_DATA", handler.powerMgmtData);
            }

            // Code 3 is the OK status; error paths use 2 and the running notice uses 1.
            resultReceiver.send(3, bundle); // status OK
        } else {
            logger.warn("No target to send OK to: " + measurements);
        }
    }

    private void bindHealthService() {
        logger.debug("binding to the Service");
        // An explicit intent for the local service class; BIND_AUTO_CREATE starts it if it isn't
        // running.
        final Intent serviceIntent = new Intent(activity, OpenHealthService.class);
        this.activity.bindService(serviceIntent, serviceConnection, Activity.BIND_AUTO_CREATE);
        // Marked bound as soon as the call is made, so unbindHealthService will later try to
        // unbind.
        serviceBound = true;
    }

    /**
     * Delivers the measurements read so far, or an error if there are none
     *
     * @param result
     */
    @Override
    protected void onCancelled(ArrayList<Measurement> result) {
        // Result is the handler's list, so a cancelled run still reports OK (code 3) with any
        // measurements gathered. Error 2 is sent when there are none.
        logger.warn("onCancelled: " + result);
        // Tracked even when measurements are delivered, so cancel events include partial
        // successes.
        PiwikAnalytics.trackEvent("X73Reader", "X73ReaderCancel");

        if (resultReceiver != null) {
            // Partial results win over the cancellation; only an empty or null list is an error.
            if (result != null && !result.isEmpty()) {
                final Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("at.ac.valvorix.pocDroid.mCesl.EXTRA_RESULT_MEASUREMENT", result);
                bundle.putBoolean("at.ac.valvorix.pocDroid.mCesl.EXTRA_SORT_RESULT", DEFAULT_SORT_RESULT_MEASUREMENTS);
                logger.debug("Sending extra result msmst");
                resultReceiver.send(3, bundle); // status OK
            } else {
                final Bundle bundle = new Bundle();
                logger.warn("No result - sending error");
                // This error bundle has no error-code extra and no power data, unlike the bundles
                // from sendError.
                resultReceiver.send(2, bundle); // status error
            }
        }
    }

    private void sendError(int errorCode) {
        PiwikAnalytics.trackEvent("X73Reader", "X73ReaderError");

        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            // Codes 0 to 3 come from onPostExecute: 0 no result, 1 no channel or agent, 2 channel
            // without agent, 3 agent reached without a finished reading.
            bundle.putInt("at.ac.valvorix.pocDroid.mCesl.EXTRA_ERROR", errorCode);

            if (handler.powerMgmtData != null) {
                bundle.putParcelable("at.ac.valvorix.pocDroid.mCesl.EXTRA_POWER_MGMT_DATA", handler.powerMgmtData);
            }

            logger.warn("sending error w/ code: " + errorCode);
            // Uses status code 2, the same as the cancellation error in onCancelled.
            resultReceiver.send(2, bundle); // status error
        } else {
            logger.warn("No target to send Error to!");
        }
    }

    /**
     * @return the bonded device with the given MAC, null if there is none
     */
    private BluetoothDevice findDeviceByAddress(String address) {
        logger.debug("Retrieving BT device for: " + address);
        // The adapter is looked up again so a device without Bluetooth is reported here with a
        // toast.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice found = null;

        // Without an adapter a toast is posted to the UI thread, since this runs on the background
        // thread, and null is returned.
        if (adapter == null) {
            logger.warn("Bluetooth is not available");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "NO Bluetooth Available", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // Only bonded devices count; an unpaired MAC is never found.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice d : pairedDevices) {
                    // Compares case-insensitively, so upper- and lower-case MACs match; a null
                    // address matches nothing and leads to null.
                    if (d.getAddress().equalsIgnoreCase(address)) {
                        logger.debug("Found device for requested MAC " + d);
                        found = d;
                    }
                }
            }
        }

        // The null result drives doInBackground into its no-device branch.
        if (found == null) {
            logger.warn("Device " + address + " is not know nor paired");
        }
        return found;
    }

    /**
     * Attribute ids passed to the MDS getAttribute calls in readPowerMgmtData.
     */
    private static final int MDC_ATTR_POWER_STAT = 2389;
    private static final int MDC_ATTR_BATT_CHARGE = 2460;
    /**
     * The reply channel to StatusHandler.
     */
    final Messenger messenger;
    /**
     * Created along with the reader and given this reader, so it can fill in the reader's service
     * fields when the connection changes.
     */
    private ServiceConnection serviceConnection = new ServiceConnectionImpl(this);
    /**
     * Shared between the two threads: written on the Looper thread, read by doInBackground and the
     * result methods.
     */
    private final StatusHandler handler;
    private final Dialog progressDialog;


    private final static String ARG_MAC = "ARG_MAC";
    private final static String PREF_LAST_SELECTED_DEVICE = "cha_previously_selected_hdp_device";
    private final static String ARG_DEVICES = "DEVS";
    /**
     * Upper bound for the service connection wait in doInBackground.
     */
    private static final long TIMEOUT_MILLIS = 5 * 1000l;
    /**
     * Sent as the sort flag in every result bundle.
     */
    private static final boolean DEFAULT_SORT_RESULT_MEASUREMENTS = false;
}

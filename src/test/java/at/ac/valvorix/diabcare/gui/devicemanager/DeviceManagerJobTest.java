/*
 * Tests ManageDeviceCardActivity, which lists one row per measurement profile from
 * SrcDevMgmtColumns and lets a device be bound to a row or discarded from it. Rows are written
 * directly through each profile's URI, such as SCALE and GLUCOSE, and layOut forces the
 * RecyclerView to bind its rows so they can be inspected and tapped. Adding goes through add,
 * which taps the profile's row and picks a DeviceType in the chooser dialog. The pairing then runs
 * asynchronously against the Bluetooth setup from BleReaderJobTest.bluetoothHost, and
 * awaitConnection polls the row's CONNECTION column for the expected MAC. DeviceConfig's cache is
 * invalidated after each test so that one test's configuration is not seen by the next.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.blereader.ble.SelectBondedDeviceDlg;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;
import at.ac.valvorix.diabcare.nfc2.BleReaderJobTest;
import at.ac.valvorix.herzmobil2.R;
import app.device.profile.DeviceConfig;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.GlucoseMeter;
import standin.ble.WeightScale;
import standin.bt.SeldevoScale;

/**
 * The device manager lists the managed device of each profile under its title, discards one on
 * request, adds a BLE device found by the scanner or picked from the bonded ones, and a
 * Bluetooth-classic scale through its scanner dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerJobTest {

    /**
     * Each profile's row is addressed by appending its profile name to the content URI; the tests
     * update and read that row and never insert one.
     */
    static final Uri SCALE = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("MDC_DEV_SPEC_PROFILE_SCALE").build();
    static final Uri GLUCOSE = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("MDC_DEV_SPEC_PROFILE_GLUCOSE").build();

    @After
    public void dropCachedConfig() {
        DeviceConfig.invalidateCache();
    }

    @Test
    public void managedGlucoseMeterIsListedAndDiscarded() {
        ContentValues meter = new ContentValues();
        meter.put("HUMAN_READABLE", "Accu-Chek Guide");
        meter.put("DEVICE_TYPE", "ROCHE_GUIDE");
        meter.put("CONNECTION", "C0:FF:EE:00:00:01");
        // The update must hit exactly one row, which shows the glucose profile row already exists
        // before any activity runs.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(GLUCOSE, meter, null, null));

        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        RecyclerView list = layOut(activity);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.mgmt_dev_title);
            // Every bound row must show a visible, non-empty title; the glucose row is found by
            // its connection text, so the test does not depend on the order of the list.
            assertTrue(title.getVisibility() == View.VISIBLE && title.getText().length() > 0);
            if ("C0:FF:EE:00:00:01".equals(((TextView) child.findViewById(R.id.mgmt_dev_connection)).getText().toString())) {
                row = child;
            }
        }
        assertTrue(row != null && "Accu-Chek Guide".equals(
                ((TextView) row.findViewById(R.id.mgmt_dev_human_readable)).getText().toString()));
        // The title is the profile's display name, not the stored device name.
        assertEquals("Blood glucose", ((TextView) row.findViewById(R.id.mgmt_dev_title)).getText().toString());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping a configured row opens the discard dialog; its title is compared with the string
        // resource, so the check does not depend on the language.
        assertEquals(activity.getString(R.string.managed_device_discard_title), shadowOf(discard).getTitle().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Discarding keeps the profile row but sets both its device name and its connection to
        // null.
        try (Cursor c = activity.getContentResolver().query(GLUCOSE, new String[] {"HUMAN_READABLE", "CONNECTION"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
            assertNull(c.getString(1));
        }
    }

    @Test
    public void weightScaleIsAddedFoundByTheScannerOrPickedFromTheBondedOnes() throws Exception {
        // Prepares the Bluetooth side through BleReaderJobTest before the scale object and the
        // activity are created.
        BleReaderJobTest.bluetoothHost();
        WeightScale scale = new WeightScale("C0:FF:EE:00:00:02", "A&D_UC-352BLE", 80);
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();

        // not paired: the scanner finds it by its name, the reader connects once, the scale becomes the weight device
        add(activity, "MDC_DEV_SPEC_PROFILE_SCALE", DeviceType.UC_352BLE);
        // The first pass ends only when the scale's MAC is stored as the SCALE row's connection.
        awaitConnection(SCALE, "C0:FF:EE:00:00:02");

        // paired: it is picked from the bonded devices of its type
        ContentValues none = new ContentValues();
        // Clearing CONNECTION makes the scale profile unconfigured again, so a tap on its row
        // offers the device types instead of the discard dialog.
        none.putNull("CONNECTION");
        activity.getContentResolver().update(SCALE, none, null, null);
        // With the scale now reported as bonded, the second add is expected to open
        // SelectBondedDeviceDlg.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale.getDevice()));
        // A fresh activity is built so that its list reflects the cleared row.
        activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        add(activity, "MDC_DEV_SPEC_PROFILE_SCALE", DeviceType.UC_352BLE);
        ListView bonded = null;
        // The picker fragment and its dialog appear asynchronously; up to 200 rounds each advance
        // the looper clock by 50 ms and sleep 50 ms of real time while waiting for the dialog's
        // list.
        for (int i = 0; i < 200 && bonded == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            DialogFragment pick = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SelectBondedDeviceDlg.class.getName());
            bonded = pick != null && pick.getDialog() != null ? pick.getDialog().findViewById(android.R.id.list) : null;
        }
        // Clicks position 0, the only bonded device set above.
        bonded.performItemClick(bonded.getChildAt(0), 0, 0);
        awaitConnection(SCALE, "C0:FF:EE:00:00:02");
    }

    @Test
    public void glucoseMeterIsPairedThroughTheScanner() throws Exception {
        BleReaderJobTest.bluetoothHost();
        GregorianCalendar clock = new GregorianCalendar();
        // The meter's clock is set two hours behind the phone's; the test checks only that pairing
        // still completes with that offset.
        clock.add(Calendar.HOUR_OF_DAY, -2);
        new GlucoseMeter("C0:FF:EE:00:00:03", "meter+ 0042", 80, clock);
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();

        // the reader reads the meter's clock on the way, two hours behind the phone's
        add(activity, "MDC_DEV_SPEC_PROFILE_GLUCOSE", DeviceType.ROCHE_GUIDE);
        awaitConnection(GLUCOSE, "C0:FF:EE:00:00:03");
    }

    @Test
    public void seldevoScaleIsAddedThroughTheScannerDialog() throws Exception {
        BleReaderJobTest.bluetoothHost();
        new SeldevoScale("00:80:25:00:00:08", "SELDEVO M4 300");
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();

        // the scanner dialog discovers it by its name and pairs with it
        add(activity, "MDC_DEV_SPEC_PROFILE_SCALE", DeviceType.SeldevoScale);
        awaitConnection(SCALE, "00:80:25:00:00:08");
    }

    @Test
    public void managedDeviceOfNoKnownTypeIsListedWithItsName() {
        ContentValues meter = new ContentValues();
        meter.put("HUMAN_READABLE", "Accu-Chek Guide");
        meter.put("CONNECTION", "C0:FF:EE:00:00:04");
        // DEVICE_TYPE is left unset, so the row has no known type, yet the list must still show
        // the stored human-readable name.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(GLUCOSE, meter, null, null));

        RecyclerView list = layOut(Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get());
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The |= keeps checking every bound row, and the test passes if any one of them shows
            // the name.
            listed |= "Accu-Chek Guide".equals(((TextView) list.getChildAt(i).findViewById(R.id.mgmt_dev_human_readable)).getText().toString());
        }
        assertTrue(listed);
    }

    @Test
    public void withNoManageableProfileADeviceChangeKeepsTheEmptyScreen() {
        ContentValues config = new ContentValues();
        config.put("remote_id", "12");
        config.put("created", "2026-12-15T08:00:00Z");
        // A device config with an empty enabled_profile array is inserted and then marked
        // DOWNLOADED by a separate update, leaving the activity no profile to manage, so its empty
        // view must be visible.
        config.put("content", "{\"enabled_profile\":[]}");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(ConfigTable.CONFIG_URI, config);
        ContentValues downloaded = new ContentValues();
        downloaded.put("status", "DOWNLOADED");
        resolver.update(Uri.withAppendedPath(ConfigTable.CONFIG_URI, "12"), downloaded, null, null);
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // a device stored from elsewhere while the screen is shown
        ContentValues scale = new ContentValues();
        scale.put("HUMAN_READABLE", "A&D UC-352BLE");
        scale.put("CONNECTION", "C0:FF:EE:00:00:05");
        resolver.update(SCALE, scale, null, null);
        // Runs the looper so any change notification from this update reaches the screen before
        // the empty view is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    /** Taps the row of the measurement type and picks the device type. */
    private static void add(ManageDeviceCardActivity activity, String msmtType, DeviceType type) {
        RecyclerView list = layOut(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Maps each child to its adapter position to read the entry's msmtType; every row that
            // matches is clicked, and the loop does not stop at the first match.
            if (msmtType.equals(((ManageDeviceCardActivity.ManagedDeviceEntry) ((ManageDeviceCardActivity.DeviceListAdapter) list.getAdapter()).entries
                    .get(list.getChildAdapterPosition(child))).msmtType)) {
                child.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is taken as the latest dialog; an item is clicked through the shadow only
        // when its adapter element is the very same DeviceType constant, compared by identity.
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = types.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (type == items.getAdapter().getItem(i)) {
                shadowOf(types).clickOnItem(i);
            }
        }
    }

    /** Lays the device list out as on a phone screen, binding its rows. */
    private static RecyclerView layOut(ManageDeviceCardActivity activity) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Exact specs of 480 by 2000 pixels give the list enough height that rows further down are
        // bound as well, without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Runs the main looper, its clock going on, until the type's device has the connection, up to a minute. */
    private static void awaitConnection(Uri row, String mac) throws InterruptedException {
        // 1200 rounds of 50 ms move the looper clock on, so delayed tasks run, while the real
        // sleep gives background threads time to work; if the MAC never arrives, the final
        // assertEquals reports the last value read.
        for (int i = 0; i < 1200 && !mac.equals(connection(row)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(mac, connection(row));
    }

    private static String connection(Uri row) {
        // Returns null when the row is missing or its CONNECTION is null.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[] {"CONNECTION"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

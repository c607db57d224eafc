package at.ac.valvorix.diabcare.gui.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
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
import at.ac.valvorix.diabcare.nfc2.BleReaderJobTest;
import at.ac.valvorix.herzmobil2.R;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.WeightScale;

/**
 * F8: the device manager lists the managed device of each profile, discards one on request and
 * adds a BLE device found by the scanner or picked from the bonded ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerJobTest {

    static final Uri SCALE = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("MDC_DEV_SPEC_PROFILE_SCALE").build();
    static final Uri GLUCOSE = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("MDC_DEV_SPEC_PROFILE_GLUCOSE").build();

    @Test
    public void managedGlucoseMeterIsListedAndDiscarded() {
        ContentValues meter = new ContentValues();
        meter.put("HUMAN_READABLE", "Accu-Chek Guide");
        meter.put("DEVICE_TYPE", "ROCHE_GUIDE");
        meter.put("CONNECTION", "C0:FF:EE:00:00:01");
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(GLUCOSE, meter, null, null));

        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if ("C0:FF:EE:00:00:01".equals(((TextView) child.findViewById(R.id.mgmt_dev_connection)).getText().toString())) {
                row = child;
            }
        }
        assertTrue(row != null && "Accu-Chek Guide".equals(
                ((TextView) row.findViewById(R.id.mgmt_dev_human_readable)).getText().toString()));

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.managed_device_discard_title), shadowOf(discard).getTitle().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = activity.getContentResolver().query(GLUCOSE, new String[] {"HUMAN_READABLE", "CONNECTION"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
            assertNull(c.getString(1));
        }
    }

    @Test
    public void weightScaleIsAddedFoundByTheScannerOrPickedFromTheBondedOnes() throws Exception {
        BleReaderJobTest.bluetoothHost();
        WeightScale scale = new WeightScale("C0:FF:EE:00:00:02", "A&D_UC-352BLE", 80);
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();

        // not paired: the scanner finds it by its name, the reader connects once, the scale becomes the weight device
        addScale(activity);
        awaitConnection("C0:FF:EE:00:00:02");

        // paired: it is picked from the bonded devices of its type
        ContentValues none = new ContentValues();
        none.putNull("CONNECTION");
        activity.getContentResolver().update(SCALE, none, null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale.getDevice()));
        activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        addScale(activity);
        ListView bonded = null;
        for (int i = 0; i < 200 && bonded == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            DialogFragment pick = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SelectBondedDeviceDlg.class.getName());
            bonded = pick != null && pick.getDialog() != null ? pick.getDialog().findViewById(android.R.id.list) : null;
        }
        bonded.performItemClick(bonded.getChildAt(0), 0, 0);
        awaitConnection("C0:FF:EE:00:00:02");
    }

    /** Taps the weight row and picks the BLE scale as its device type. */
    private static void addScale(ManageDeviceCardActivity activity) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if ("MDC_DEV_SPEC_PROFILE_SCALE".equals(((ManageDeviceCardActivity.ManagedDeviceEntry) ((ManageDeviceCardActivity.DeviceListAdapter) list.getAdapter()).entries
                    .get(list.getChildAdapterPosition(child))).msmtType)) {
                child.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = types.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (DeviceType.UC_352BLE == items.getAdapter().getItem(i)) {
                shadowOf(types).clickOnItem(i);
            }
        }
    }

    /** Runs the main looper, its clock going on, until the weight device has the connection, up to a minute. */
    private static void awaitConnection(String mac) throws InterruptedException {
        for (int i = 0; i < 1200 && !mac.equals(connection()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(mac, connection());
    }

    private static String connection() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SCALE, new String[] {"CONNECTION"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

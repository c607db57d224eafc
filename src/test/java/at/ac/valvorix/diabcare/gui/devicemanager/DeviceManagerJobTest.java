package at.ac.valvorix.diabcare.gui.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** F8: the device manager lists the managed device of each profile and discards one on request. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerJobTest {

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
}

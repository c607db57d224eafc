package at.ac.valvorix.commons.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.diabcare.gui.devicemanager.ManageDeviceCardActivity;
import at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * H1 as far as it goes without the cloud service: adding Withings shows the instructions, then
 * opens the service's authorization page with the client data and a state; a redirect whose state
 * is not the one sent is declined and links nothing. (Exchanging a real code for a token needs
 * the service's token endpoint.)
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthLinkJobTest {

    private static final String PREFIX = "at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.";

    @Test
    public void withingsAuthorizationOpensAndForgedRedirectIsDeclined() throws Exception {
        // the host's part: no browser offers a Custom Tabs service here, so the tab opens as a plain VIEW
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "android.support.customtabs.action.CustomTabsService");
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        // client data as the app keeps it after fetching it from its back end
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("withings.json",
                "{\"client_id\":\"cid-7\",\"client_secret\":\"s3cret\",\"scope\":\"user.activity\","
                        + "\"oauth_callback\":\"at.ac.valvorix.herzmobil2://oauth/withings\"}").commit();

        // the arguments ManagedDeviceClickListener hands an unlinked step counter entry
        DialogFragment selector = new SrcDevMgmtDeviceTypeSelectorDlg();
        Bundle args = new Bundle();
        args.putStringArray(PREFIX + "ARG_DEVICE_TYPES", new String[] {"WITHINGS_API"});
        args.putString(PREFIX + "ARG_MSMT_TYPE", MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE);
        selector.setArguments(args);
        selector.show(activity.getFragmentManager(), SrcDevMgmtDeviceTypeSelectorDlg.class.getName());
        ShadowLooper.idleMainLooper();
        ListView types = ((AlertDialog) selector.getDialog()).getListView();
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent tab = null;
        for (int i = 0; i < 200 && tab == null; i++) {
            ShadowLooper.idleMainLooper();
            tab = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(tab);
        Uri authorize = tab.getData();
        assertEquals("account.withings.com", authorize.getHost());
        assertEquals("cid-7", authorize.getQueryParameter("client_id"));
        assertEquals("at.ac.valvorix.herzmobil2://oauth/withings", authorize.getQueryParameter("redirect_uri"));
        assertNotNull(authorize.getQueryParameter("state"));

        // the browser comes back through the manifest's redirect filter with a foreign state
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("at.ac.valvorix.herzmobil2://oauth/withings?code=c0de&state=forged"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OAuthResponseUI.class.getName(),
                activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        OAuthResponseUI response = Robolectric.buildActivity(OAuthResponseUI.class, redirect).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!response.isFinishing());
        Uri row = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE).build();
        try (Cursor c = activity.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(c.getColumnIndexOrThrow("CONNECTION")));
        }
    }
}

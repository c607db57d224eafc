package at.ac.valvorix.commons.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.device.profile.DeviceConfig;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.devicemanager.ManageDeviceCardActivity;
import at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg;
import standin.cloud.CloudServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Adding a cloud service from the device manager shows the instructions, then opens the
 * service's authorization page (the cloud stand-in's) with the client data and a state; a redirect
 * whose state is not the one sent is declined and links nothing; the redirect with the code the
 * service gave ends with the connection stored, for each of the four services.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthLinkJobTest {

    private static final String PREFIX = "at.ac.valvorix.diabcare.gui.devicemanager.SrcDevMgmtDeviceTypeSelectorDlg.";
    private static final String STEPS = MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE;

    private CloudServices cloud;

    @Before
    public void start() throws Exception {
        // each test is a new process: a device config an earlier one cached is gone
        DeviceConfig.invalidateCache();
        cloud = new CloudServices();
        // the host's part: no browser offers a Custom Tabs service here, so the tab opens as a plain VIEW
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "android.support.customtabs.action.CustomTabsService");
    }

    @After
    public void stop() throws Exception {
        cloud.stop();
    }

    @Test
    public void withingsForgedRedirectIsDeclinedAndGrantedOneLinks() throws Exception {
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        JSONObject client = clientData(activity, "withings");
        Uri authorize = openAuthorization(activity, "WITHINGS_API", STEPS).getData();
        assertEquals("account.withings.com", authorize.getHost());
        assertEquals(client.getString("client_id"), authorize.getQueryParameter("client_id"));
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
        assertNull(connection(STEPS, "WITHINGS_API"));

        // the patient grants access on the page
        OAuthResponseUI granted = redirect(cloud.consent(authorize.toString()));
        StartApp.await(() -> connection(STEPS, "WITHINGS_API") != null);
        assertTrue(granted.isFinishing());
    }

    @Test
    public void fitbitPolarAndOneTouchRevealLink() throws Exception {
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        String[][] services = {{"fitbit", "FITBIT_API", STEPS}, {"polar", "POLAR_API", STEPS},
            {"otr", "OTR_API", MdcDevSpecProfileGlucose.MSMT_TYPE}};
        for (String[] service : services) {
            clientData(activity, service[0]);
            Intent tab = openAuthorization(activity, service[1], service[2]);
            redirect(cloud.consent(tab.getDataString()));
            StartApp.await(() -> connection(service[2], service[1]) != null);
        }
    }

    /** The client data as the app keeps it after fetching it from its back end. */
    private JSONObject clientData(Activity activity, String service) throws Exception {
        JSONObject client = cloud.client(service);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(service + ".json", client.toString()).commit();
        return client;
    }

    /** The selector picks the one type for the unlinked entry itself; confirms the instructions; returns the tab the app opens. */
    private static Intent openAuthorization(Activity activity, String deviceType, String msmtType) throws InterruptedException {
        // the arguments ManagedDeviceClickListener hands an unlinked entry
        DialogFragment selector = new SrcDevMgmtDeviceTypeSelectorDlg();
        Bundle args = new Bundle();
        args.putStringArray(PREFIX + "ARG_DEVICE_TYPES", new String[] {deviceType});
        args.putString(PREFIX + "ARG_MSMT_TYPE", msmtType);
        selector.setArguments(args);
        selector.show(activity.getFragmentManager(), SrcDevMgmtDeviceTypeSelectorDlg.class.getName());
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent tab = null;
        for (int i = 0; i < 200 && tab == null; i++) {
            ShadowLooper.idleMainLooper();
            tab = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(deviceType, tab);
        return tab;
    }

    private static OAuthResponseUI redirect(String uri) {
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        return Robolectric.buildActivity(OAuthResponseUI.class, redirect).setup().get();
    }

    /** The stored connection of the entry, when the entry is of that device type. */
    private static String connection(String msmtType, String deviceType) {
        Uri row = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(msmtType).build();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return deviceType.equals(c.getString(c.getColumnIndexOrThrow("DEVICE_TYPE")))
                    ? c.getString(c.getColumnIndexOrThrow("CONNECTION")) : null;
        }
    }
}

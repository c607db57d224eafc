/*
 * Checks that applying a downloaded config which enables the ergometer-result profile for another
 * app imports that app's result as a local measurement exactly once. The other app is faked by
 * registering ErgoAppProvider under its authority and installing a package record for it. The
 * config row is inserted and marked DOWNLOADED, and the main screen's offer dialog is confirmed.
 * The local measurement table is then polled for the imported uuid, the hooks are triggered a
 * second time, and the count must still be one.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.profilehook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.device.profile.DeviceConfig;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;
import at.ac.valvorix.diabcare.persistence.ObservationContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Confirming a new config that enables the ergometer-result profile for another app makes the profile hook
 * import that app's result from its provider as a local measurement, once.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteResultImportJobTest {

    /** The other app's observation provider, as the ergometer app exports it. */
    public static class ErgoAppProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Paths ending in /Measurement get one measurement row; every other path gets one
         * observation row, so the importer sees a single result with a single value.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().endsWith("/Measurement")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "uuid", "mdc_attr_time_abs", "config_id"});
                // This uuid is what awaitImported counts in the local measurement table, so any
                // duplicate import would show up as a count of 2.
                c.addRow(new Object[] {7L, "ergo-uuid-7", "2026-12-15T09:00:00Z", 0});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"timestamp", "type", "value", "unit"});
            c.addRow(new Object[] {1765789200000L, "MDC_HF_DISTANCE", "1200", "MDC_DIM_X_M"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void enabledErgoProfileImportsTheOtherAppsResultOnce() throws Exception {
        // The provider answers under the other app's authority only once it is registered with
        // this ProviderInfo.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.example.ergo.observation.provider";
        Robolectric.buildContentProvider(ErgoAppProvider.class).create(info);
        PackageInfo ergoApp = new PackageInfo();
        ergoApp.packageName = "com.example.ergo";
        ergoApp.versionName = "2.1";
        ergoApp.applicationInfo = new ApplicationInfo();
        ergoApp.applicationInfo.packageName = "com.example.ergo";
        // The package manager must know the other app, including its version name, alongside its
        // provider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ergoApp);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues config = new ContentValues();
        config.put("remote_id", "41");
        config.put("created", "2026-12-15T08:00:00Z");
        config.put("content", "{\"enabled_profile\":[{\"id\":\"MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_ERGO_RESULT\","
                + "\"uri\":\"app://com.example.ergo\"}]}");
        resolver.insert(ConfigTable.CONFIG_URI, config);
        ContentValues downloaded = new ContentValues();
        downloaded.put("status", "DOWNLOADED");
        // The config is marked DOWNLOADED through its remote id path (41), which makes the main
        // screen offer it.
        resolver.update(Uri.withAppendedPath(ConfigTable.CONFIG_URI, "41"), downloaded, null, null);

        // the main screen offers the new config; confirming it applies it
        StartApp.prepareHost();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, awaitImported(resolver, 1));

        // Running the hooks again and waiting 500 ms gives a second import the chance to happen;
        // the unchanged count of 1 shows none did.
        ProfileHookTrigger.getInstance().triggerProfileHooks(DeviceConfig.getInstance());
        Thread.sleep(500);
        assertEquals(1, awaitImported(resolver, 1));
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so posted
     * work runs, and stops once the expected count is reached. It returns the last count seen, so
     * a failing assertion shows the actual number.
     */
    private static int awaitImported(ContentResolver resolver, int expected) throws InterruptedException {
        int count = 0;
        for (int i = 0; i < 100 && count < expected; i++) {
            ShadowLooper.idleMainLooper();
            try (Cursor c = resolver.query(ObservationContract.MeasurementEntry.CONTENT_URI,
                    new String[] {"msmt_uuid"}, "msmt_uuid = ?", new String[] {"ergo-uuid-7"}, null)) {
                count = c.getCount();
            }
            Thread.sleep(50);
        }
        return count;
    }
}

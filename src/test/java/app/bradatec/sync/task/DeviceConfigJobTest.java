/*
 * Follows a device configuration from the backend to the user and back. The backend gets the app's
 * default raw config for patient 4711 and returns its id, which the test uses as remote_id to read
 * the local status. A status download brings the config in, marks it DOWNLOADED and makes it the
 * DeviceConfig instance. The main screen then shows the new-settings dialog. Pressing OK on it
 * turns the local status to CONFIRMED and the backend status to "applied".
 */
package app.bradatec.sync.task;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.device.profile.DeviceConfig;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;
import standin.backend.Backend;

/** A new config named by the user status is downloaded, becomes the active one, and is confirmed once the user applies it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void downloadsAndConfirmsNewConfig() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startActivated("4711", "1234");
        String content;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.cfg_default)) {
            // The "\A" delimiter makes the whole stream one token; an empty resource would make
            // next() throw NoSuchElementException.
            content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The returned id is the remote id under which the config is stored locally.
        int id = backend.addConfig("4711", content);

        new StatusDownloadTask().execute().get();
        StartApp.await(() -> "DOWNLOADED".equals(status(id)));
        DeviceConfig config = DeviceConfig.getInstance();
        // The active config carries the remote id as a string.
        assertEquals(Integer.toString(id), config.getRemoteId());

        // OK on the main screen's "New settings" applies it
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog appears asynchronously, so the test waits until the latest dialog exists and
        // is showing.
        StartApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog newSettings = (AlertDialog) ShadowDialog.getLatestDialog();
        // Comparing the title makes sure this is the new-settings dialog and not some other one.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_config_title),
                Shadows.shadowOf(newSettings).getTitle().toString());
        newSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> "CONFIRMED".equals(status(id)));
        // The backend side records the confirmation as "applied".
        assertEquals("applied", backend.patient("4711").configs.get(id).getString("status"));
    }

    private static String status(int remoteId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceConfigContract.ConfigTable.CONFIG_URI,
                new String[] {"status"}, "remote_id = ?", new String[] {Integer.toString(remoteId)}, null)) {
            // Null when no row with this remote id exists yet, which keeps await polling.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

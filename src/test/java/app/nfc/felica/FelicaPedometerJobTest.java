package app.nfc.felica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.StepcounterActivity;
import at.ac.valvorix.herzmobil2.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.nfc.FelicaPedometer;

/**
 * An FS-720 FeliCa pedometer held to the step counter screen is read by the FeliCa reader
 * through its model's detector, and a daily step count from it reaches the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FelicaPedometerJobTest {

    @Test
    public void pedometerStepsFillTheStepCounterForm() throws Exception {
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<StepcounterActivity> controller = Robolectric.buildActivity(StepcounterActivity.class).setup();

        int[] daily = {4321, 5310, 12000, 7021, 4400, 9876, 3210};
        Tag tag = new FelicaPedometer(daily).tag();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
        TextView steps = controller.get().findViewById(R.id.stepcounter_steps);
        for (int i = 0; i < 600 && steps.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // today's count, the newest of the read days
        assertEquals("4321", steps.getText().toString());
    }
}

package seldevo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.nfc.ndef.AbstractOob;
import at.ac.valvorix.commons.droid.nfc.ndef.SeldevoOob;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.bt.SeldevoScale;

/**
 * F6: the weight screen reads a Seldevo Bluetooth-classic scale named by an NFC out-of-band
 * record; the net weight of its ticket fills the form.
 */
@RunWith(RobolectricTestRunner.class)
public class SeldevoScaleJobTest {

    static final String MAC = "00:80:25:00:00:07";

    @Test
    public void scaleTicketFillsTheWeight() throws Exception {
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SeldevoScale scale = new SeldevoScale(MAC, "SELDEVO 300");
        scale.weigh(82.4);
        ActivityController<WeightActivity> controller = Robolectric.buildActivity(WeightActivity.class).setup();

        NdefMessage oob = new NdefMessage(AbstractOob.create(SeldevoOob.MIME_TYPE, MAC, "SELDEVO 300").getNdefRecord());
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {1, 6}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 1L));
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2, 3, 4})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {oob}));

        TextView weight = controller.get().findViewById(R.id.bwt_field);
        for (int i = 0; i < 600 && !"82.4".equals(weight.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("82.4", weight.getText().toString());
    }
}

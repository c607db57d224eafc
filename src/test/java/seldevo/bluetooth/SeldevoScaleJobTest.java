package seldevo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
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

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.bt.SeldevoScale;

/**
 * The weight screen reads a Seldevo Bluetooth-classic scale named by an NFC out-of-band
 * record; the net weight of its ticket fills the form.
 */
@RunWith(RobolectricTestRunner.class)
public class SeldevoScaleJobTest {

    static final String MAC = "00:80:25:00:00:07";

    @Test
    public void scaleTicketFillsTheWeight() throws Exception {
        SeldevoScale scale = scale();
        // The weight 82.4 is expected back in the field as the text "82.4".
        scale.weigh(82.4);
        TextView weight = awaitWeight(tapScaleTag(), "82.4");
        assertEquals("82.4", weight.getText().toString());
    }

    @Test
    public void netWeightIsReadWhileTheScaleKeepsTheLinkOpen() throws Exception {
        SeldevoScale scale = scale();
        // The scale does not close the link after its ticket, so the reading must end without
        // waiting for the link to close.
        scale.keepsLinkOpen = true;
        scale.weigh(82.4);
        TextView weight = awaitWeight(tapScaleTag(), "82.4");
        assertEquals("82.4", weight.getText().toString());
    }

    @Test
    public void ticketWithADecimalCommaEndsTheReadingWithoutAWeight() throws Exception {
        SeldevoScale scale = scale();
        // With German number format the ticket prints the weight as "82,4".
        scale.numbers = Locale.GERMANY;
        scale.weigh(82.4);
        WeightActivity activity = tapScaleTag();
        // the reader's dialog closes once its result is in
        Dialog reader = null;
        // Keeps polling while the dialog has not been shown yet or is still open, up to 600 rounds
        // of 50 ms.
        for (int i = 0; i < 600 && (reader == null || reader.isShowing()); i++) {
            // Idling runs the UI work posted by the reading; the sleep gives the reading time
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            reader = readerDialog();
        }
        assertFalse(reader.isShowing());
        // The comma ticket yields no weight, so the field stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.bwt_field)).getText().toString());
    }

    /** Prepares the phone, Bluetooth and NFC on and granted, with the scale in reach. */
    private static SeldevoScale scale() {
        // Prepares the app host before permissions and features are set on it.
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The name matches the one in the NFC record built in tapScaleTag.
        return new SeldevoScale(MAC, "SELDEVO 300");
    }

    /** Opens the weight screen and taps the scale's NFC tag on it. */
    private static WeightActivity tapScaleTag() {
        // setup takes the activity through create, start and resume, so it is in the foreground
        // when the tag intent arrives.
        ActivityController<WeightActivity> controller = Robolectric.buildActivity(WeightActivity.class).setup();

        NdefMessage oob = new NdefMessage(AbstractOob.create(SeldevoOob.MIME_TYPE, MAC, "SELDEVO 300").getNdefRecord());
        // createMockTag is a hidden static method of Tag, reached through reflection; its id bytes
        // match the EXTRA_ID below.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {1, 6}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 1L));
        // newIntent hands the tag discovery to the running activity, as when a tag is tapped on
        // the open screen.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2, 3, 4})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {oob}));
        return controller.get();
    }

    /** Runs the main looper until the weight field shows the value, up to 30 s. */
    private static TextView awaitWeight(WeightActivity activity, String value) throws InterruptedException {
        // Returns the field even when the value never appears, so the caller's assertion reports
        // what was shown.
        TextView weight = activity.findViewById(R.id.bwt_field);
        for (int i = 0; i < 600 && !value.equals(weight.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return weight;
    }

    /** The reader's progress dialog, once it was shown. */
    private static Dialog readerDialog() {
        // The reader's dialog is told apart from other shown dialogs by its countdown view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.seldevo_dlg_countdown) != null) {
                return dialog;
            }
        }
        return null;
    }
}

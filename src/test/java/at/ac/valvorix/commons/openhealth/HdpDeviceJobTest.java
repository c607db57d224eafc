/*
 * Drives the weight screen end to end under Robolectric. scaleHost prepares a host with Bluetooth
 * and NFC enabled and one bonded device, and tapped then delivers an NFC intent whose out-of-band
 * record names that device, after which the activity reads through the app's health service. The
 * first test binds a service instance built here and queues an agent's MDS and one report on
 * HDPManagerChannel before the tap, then polls until the weight field shows the value. The second
 * makes the service unbindable and polls for the default error dialog. Both tests call scaleHost
 * before tapped.
 */
package at.ac.valvorix.commons.openhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.nfc.ndef.AbstractOob;
import at.ac.valvorix.commons.droid.nfc.ndef.Oob;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.diabcare.nfc2.BleReaderJobTest;
import at.ac.valvorix.herzmobil2.R;

import es.dalvitor.openhealth.android.aidl.types.measures.IDateMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IValueMeasure;
import ieee_11073.part_20601.asn1.INT_U16;
import ieee_11073.part_20601.asn1.OID_Type;
import ieee_11073.part_20601.asn1.SystemModel;
import ieee_11073.part_20601.asn1.TypeVer;
import ieee_11073.part_20601.asn1.TypeVerList;
import ieee_11073.part_20601.phd.channel.hdp.HDPManagerChannel;
import ieee_11073.part_20601.phd.dim.MDS;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

/**
 * An IEEE 11073 scale named by an NFC out-of-band record is read over Bluetooth HDP through
 * the app's health service; its weight report fills the weight screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HdpDeviceJobTest {

    /**
     * One value serves as the bonded device, the agent's id and the address in the NFC record.
     */
    static final String MAC = "00:09:1F:00:00:11";

    @Test
    public void hdpScaleReportFillsTheWeight() throws Exception {
        scaleHost();
        // the system binds the app's own health service
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), OpenHealthService.class);
        // Maps the bind intent to the binder of a service instance created here, so a bindService
        // for OpenHealthService receives that binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), OpenHealthService.class),
                Robolectric.buildService(OpenHealthService.class, bind).create().get().onBind(bind));

        // the scale: its MDS (specialization 4111 weighing scale, system id, model) and one report
        Agent agent = new Agent(MAC, "hdp/scale");
        MDS mds = new MDS();
        mds.addAttribute(new ieee_11073.part_20601.phd.dim.Attribute(2650,
                new TypeVerList(Collections.singletonList(new TypeVer(new OID_Type(new INT_U16(4111)), 1)))));
        mds.addAttribute(new ieee_11073.part_20601.phd.dim.Attribute(2436, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        mds.addAttribute(new ieee_11073.part_20601.phd.dim.Attribute(2344,
                new SystemModel("Scales Inc".getBytes(), "WS-11073".getBytes())));
        // The handler returns the same MDS instance on every call.
        agent.mdsHandler = () -> mds;
        // Queued before the tap: value 78.6 under code 2646 and a date under code 2448, set 600000
        // ms (ten minutes) back, with an empty second list; the expected field text 78.6 comes
        // from this value.
        HDPManagerChannel.offer(agent, new Attribute(Arrays.<IMeasure>asList(new IValueMeasure(2646, 78.6),
                new IDateMeasure(2448, new Date(System.currentTimeMillis() - 600_000L))), Collections.emptyList()));

        ActivityController<WeightActivity> controller = tapped(MAC);

        TextView weight = controller.get().findViewById(R.id.bwt_field);
        // Up to 600 rounds with 50 ms pauses, about 30 seconds, idling the main looper each round
        // so posted work runs; it stops early once the field reads 78.6.
        for (int i = 0; i < 600 && !"78.6".equals(weight.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked after the loop, so a timeout fails here showing the field's last text.
        assertEquals("78.6", weight.getText().toString());
    }

    @Test
    public void aReadWhoseServiceNeverConnectsIsReportedAsAnError() throws Exception {
        scaleHost();
        // Bind attempts for the health service now fail.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenHealthService.class));
        ActivityController<WeightActivity> controller = tapped(MAC);
        String error = controller.get().getString(R.string.ohsr_error_default_title);
        // Up to 200 rounds of 50 ms, about 10 seconds, waiting for a dialog with that title.
        for (int i = 0; i < 200 && !BleReaderJobTest.showingDialog(error); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(BleReaderJobTest.showingDialog(error));
    }

    static void scaleHost() {
        StartApp.prepareHost();
        // Grants the Bluetooth permissions, including connect and scan, so runtime permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device the NFC record names becomes the adapter's only bonded device.
        BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale));
        // unlike Robolectric's default, the system calls no onServiceDisconnected on unbind
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The weight screen, on which a tag with the scale's out-of-band record is laid. */
    static ActivityController<WeightActivity> tapped(String mac) {
        // setup takes the activity through create, start and resume before the tag arrives.
        ActivityController<WeightActivity> controller = Robolectric.buildActivity(WeightActivity.class).setup();
        // One-record NDEF message of the out-of-band MIME type, holding the address and the same
        // model name the MDS reports.
        NdefMessage oob = new NdefMessage(AbstractOob.create(Oob.MIME_TYPE, mac, "WS-11073").getNdefRecord());
        // createMockTag is hidden API and is called reflectively; its id bytes equal EXTRA_ID
        // below, and each entry of the int array gets one empty extras bundle, so both arrays have
        // length two.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {1, 6}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 1L));
        // Delivered through newIntent, as a tech-discovered intent reaches an activity already in
        // front.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2, 3, 4})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {oob}));
        return controller;
    }
}

/*
 * Tests that drive the app's BLE reader end to end under Robolectric. A peripheral object is
 * registered as bonded with the shadow Bluetooth adapter. The reader is started either by calling
 * MainActivity.startBleReader directly or by delivering an NFC intent that carries a BLE
 * out-of-band NDEF record. The tests then pump the main looper while the reader's background work
 * runs, until a dialog, a started review screen or a filled text view appears. Writes to the
 * peripheral are checked through lastWrite, readings through the MeasurementBundler container that
 * the review intent names, and stored state through the content resolver.
 */
package at.ac.valvorix.diabcare.nfc2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static at.ac.valvorix.diabcare.nfc2.ReadBatchReviewJobTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.ViewGroup;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.TextView;

import at.ac.valvorix.commons.ble.provider.LastKnownContract;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.commons.droid.nfc.ndef.AbstractOob;
import at.ac.valvorix.commons.droid.nfc.ndef.OobBle;
import at.ac.valvorix.diabcare.gui.BloodPressureActivity;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.gui.StepcounterActivity;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.herzmobil2.R;

import app.observation.bundle.MeasurementBundler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ble.BeurerAs80;
import standin.ble.BloodPressureMonitor;
import standin.ble.GattPeripheral;
import standin.ble.GlucoseMeter;
import standin.ble.WahooScale;
import standin.ble.WeightScale;

/**
 * A BLE glucose meter is read over GATT (battery, device information, clock, then its records
 * through the record access control point) and its readings reach the review list.
 */
@RunWith(RobolectricTestRunner.class)
public class BleReaderJobTest {

    /**
     * Bluetooth addresses, one per device kind, so that each test's bonded device and its tag name
     * the same address; MAC is also the path segment of the last-known-sequence URI and is used by
     * ReadBatchReviewJobTest.
     */
    static final String MAC = "C0:FF:EE:00:00:01";
    static final String SCALE_MAC = "C0:FF:EE:00:00:02";
    static final String MONITOR_MAC = "C0:FF:EE:00:00:03";
    static final String WAHOO_MAC = "C0:FF:EE:00:00:04";
    static final String AS80_MAC = "C0:FF:EE:00:00:05";

    @Test
    public void glucoseMeterRecordsReachTheReviewList() throws Exception {
        // Called before MainActivity is built, so that the host setup and the preference it writes
        // are in place when the screen starts.
        GlucoseMeter meter = pairedMeter();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // read accepts the low-battery warning that the meter's level of 15 brings up and returns
        // the intent that opens the review list.
        Intent review = read(main);
        // no sequence known yet: the record access control point is asked for all records
        assertArrayEquals(new byte[] {0x01, 0x01}, lastWrite(meter));
        // The two records that pairedMeter added, in sequence order, each read back as a float
        // string.
        assertEquals(Arrays.asList("120.0", "95.0"), glucoseValues(review));
    }

    @Test
    public void afterSavingOnlyNewerRecordsAreRead() throws Exception {
        GlucoseMeter meter = pairedMeter();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent review = read(main);
        // saved as reviewed: the meter's last sequence number is remembered
        shadowOf(main).receiveResult(review, Activity.RESULT_OK, new Intent()
                .putExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, review.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1)));
        // Forty rounds of idling plus a 50 ms sleep, about two seconds, so that work the save
        // posts back to the main thread can finish before the next read.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // Sequence 3 is newer than the stored last sequence of 2, so this is the only record
        // expected back.
        meter.addRecord(3, hoursAgo(0), 101);
        review = read(main);
        // "report records with sequence number >= 3"
        assertArrayEquals(new byte[] {0x01, 0x03, 0x01, 0x03, 0x00}, lastWrite(meter));
        assertEquals(Collections.singletonList("101.0"), glucoseValues(review));
    }

    @Test
    public void recordsWithoutValueOrSampleLocationDoNotStopTheReadOrTheSave() throws Exception {
        GlucoseMeter meter = pairedMeter();
        // capillary blood, the sample location not available; then a record without concentration
        meter.addRecord(3, hoursAgo(0), 101, 0xF1);
        // A null value gives a record without a concentration; together with the two records from
        // pairedMeter there are four records, but only three readings are expected.
        meter.addRecord(4, hoursAgo(0), null, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent review = read(main);
        // The record without a concentration yields no measurement, while record 3 still yields
        // 101.0 despite its flags.
        assertEquals(Arrays.asList("120.0", "95.0", "101.0"), glucoseValues(review));
        shadowOf(main).receiveResult(review, Activity.RESULT_OK, new Intent()
                .putExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, review.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1)));
        // idle lets the save reach the content provider before the query.
        idle();
        try (Cursor c = main.getContentResolver().query(MeasurementEntry.CONTENT_URI, null, null, null, null)) {
            // Three rows: the concentration-less record adds none and does not abort the save of
            // the others.
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void weightScaleFillsTheWeightScreen() throws Exception {
        WeightScale scale = new WeightScale(SCALE_MAC, "A&D_UC-352BLE", 80);
        // All three weighings carry 81.3, so the expected text does not depend on how many of them
        // the reader takes.
        for (int i = 0; i < 3; i++) {
            scale.weigh(81.3);
        }
        // the scale's type is read only once paired with the phone
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale.getDevice()));
        // tagged prepares the Bluetooth host, opens the weight screen and delivers the NFC intent
        // with this address and name, which starts the read.
        ActivityController<WeightActivity> screen = tagged(WeightActivity.class, SCALE_MAC, "A&D_UC-352BLE");
        TextView weight = screen.get().findViewById(R.id.bwt_field);
        awaitText(weight, "81.3");
    }

    @Test
    public void aNotificationDuringAReadStartsNoOtherOperation() throws Exception {
        // the scale notifies its battery level while it answers each read, and answers late
        AtomicBoolean overlapped = new AtomicBoolean();
        // The subclass wraps each GATT callback the scale answers with, so that a read, write or
        // descriptor write arriving while a battery notification's window is still open sets
        // overlapped.
        WeightScale scale = new WeightScale(SCALE_MAC, "A&D_UC-352BLE", 80) {
            // Set in the callback and cleared inside the task handed to later, hence volatile so
            // that each side sees the other's write.
            private volatile boolean answering;

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // request checks the flag before answering is set, so the read that opens a window
                // is not counted against itself.
                request();
                answering = true;
                // The task sends the notification and then holds the window open for 300 ms;
                // answering returns to false only when the window ends.
                later(() -> {
                    send(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), new byte[] {80});
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    answering = false;
                });
                // The normal read reply is sent after the late task has been scheduled.
                super.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                request();
                super.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                request();
                super.onDescriptorWrite(g, d, status);
            }

            // Called at the start of every operation the reader issues to the scale.
            private void request() {
                if (answering) {
                    overlapped.set(true);
                }
            }
        };
        scale.weigh(81.3);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale.getDevice()));
        ActivityController<WeightActivity> screen = tagged(WeightActivity.class, SCALE_MAC, "A&D_UC-352BLE");
        awaitText(screen.get().findViewById(R.id.bwt_field), "81.3");
        // overlapped stays false only if no read, write or descriptor write reached the scale
        // during any of the 300 ms windows.
        assertFalse(overlapped.get());
    }

    @Test
    public void scaleWithANameOf127CharactersOrMoreIsRead() throws Exception {
        // the tag's name element is then longer than a signed length byte holds
        String name = "A&D_UC-352BLE " + String.join("", Collections.nCopies(12, "0123456789"));
        WeightScale scale = new WeightScale(SCALE_MAC, name, 80);
        for (int i = 0; i < 3; i++) {
            scale.weigh(81.3);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale.getDevice()));
        ActivityController<WeightActivity> screen = tagged(WeightActivity.class, SCALE_MAC, name);
        awaitText(screen.get().findViewById(R.id.bwt_field), "81.3");
    }

    @Test
    public void bloodPressureMonitorFillsTheBloodPressureScreen() throws Exception {
        BloodPressureMonitor monitor = new BloodPressureMonitor(MONITOR_MAC, "A&D_UA-651BLE", 80);
        // One reading taken now: systolic 128, diastolic 82, pulse 67, matching the three fields
        // checked below.
        monitor.addReading(128, 82, 67, hoursAgo(0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(monitor.getDevice()));
        ActivityController<BloodPressureActivity> screen = tagged(BloodPressureActivity.class, MONITOR_MAC, "A&D_UA-651BLE");
        // Only the systolic field is awaited; once it is filled, the other two fields are checked
        // straight away.
        awaitText(screen.get().findViewById(R.id.bp_systole), "128");
        assertEquals("82", ((TextView) screen.get().findViewById(R.id.bp_diastole)).getText().toString());
        assertEquals("67", ((TextView) screen.get().findViewById(R.id.bp_heartrate)).getText().toString());
    }

    @Test
    public void wahooScaleIsFoundAndFillsTheWeightScreen() throws Exception {
        // Unlike the A&D devices, this scale is never set as bonded with the adapter.
        WahooScale scale = new WahooScale(WAHOO_MAC, "Wahoo Scale 1", 80);
        // Four successive weights; the field is expected to show 81.3, the value the sequence ends
        // on.
        scale.weigh(79.0, 81.2, 81.3, 81.3);
        ActivityController<WeightActivity> screen = tagged(WeightActivity.class, WAHOO_MAC, "Wahoo Scale 1");
        awaitText(screen.get().findViewById(R.id.bwt_field), "81.3");
    }

    @Test
    public void as80StepHistoryFillsTheStepCounterScreen() throws Exception {
        BeurerAs80 tracker = new BeurerAs80(AS80_MAC, "PR102", 80, 1200, 15, new int[] {4321, 40});
        ActivityController<StepcounterActivity> screen = tagged(StepcounterActivity.class, AS80_MAC, "PR102");
        // the one day of its history, yesterday, asked for by its index
        awaitText(screen.get().findViewById(R.id.stepcounter_steps), "4321");
        // The last write to the tracker is the single index byte 0.
        assertArrayEquals(new byte[] {0}, lastWrite(tracker));
    }

    @Test
    public void readerErrorsAreShownAndAFullReadCanBeAskedFor() throws Exception {
        // a paired scale that is switched off: no answer to the connection, the reader gives up
        BluetoothDevice off = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCALE_MAC);
        shadowOf(off).setName("A&D_UC-352BLE");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(off));
        ActivityController<WeightActivity> screen = tagged(WeightActivity.class, SCALE_MAC, "A&D_UC-352BLE");
        // Each round advances the main looper's clock by 2 s, so 100 rounds cover 200 s of reader
        // time-outs; the loop stops early once the error dialog shows.
        for (int i = 0; i < 100 && !showingDialog(screen.get().getString(R.string.ble_error_1_title)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(50);
        }
        assertTrue(showingDialog(screen.get().getString(R.string.ble_error_1_title)));

        // a meter read before up to sequence 2 has nothing newer; the user asks for a full read next time
        GlucoseMeter meter = new GlucoseMeter(MAC, "KIT iCON 7", 80, new GregorianCalendar());
        meter.addRecord(1, hoursAgo(2), 120);
        meter.addRecord(2, hoursAgo(1), 95);
        // Stores sequence 2 as the last known one for MAC, as a previous save would, so the reader
        // asks only for records from 3 on.
        RuntimeEnvironment.getApplication().getContentResolver().insert(LastKnownContract.LastKnownColumns.LAST_KNOWN_URI
                .buildUpon().appendPath(MAC).build(), sequence(2));
        ActivityController<MainActivity> main = tagged(MainActivity.class, MAC, "KIT iCON 7");
        // Reached by tag, the main screen reports that there are no results instead of opening the
        // review list.
        AlertDialog none = awaitDialog(main.get().getString(R.string.ble_no_results_title));
        assertArrayEquals(new byte[] {0x01, 0x03, 0x01, 0x03, 0x00}, lastWrite(meter));
        ((ViewGroup) none.findViewById(android.R.id.custom)).getChildAt(0).performClick();
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LastKnownContract.LastKnownColumns
                .LAST_KNOWN_URI.buildUpon().appendPath(MAC).build(), null, null, null, null)) {
            // No row is left for MAC, so the next read asks for all records again.
            assertEquals(0, c.getCount());
        }
    }

    /**
     * A row in the last-known table's column format: the sequence number and an absolute time
     * string.
     */
    static ContentValues sequence(int number) {
        ContentValues values = new ContentValues();
        values.put("SEQUENCE_NUMBER", number);
        values.put("MDC_ATTR_TIME_ABS", "2024-01-01T10:00:00.000+00:00");
        return values;
    }

    /**
     * Uses the same title match as awaitDialog but does not wait; it returns false instead of
     * throwing.
     */
    public static boolean showingDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** The host with Bluetooth, BLE and NFC on and the reader's permissions granted. */
    public static void bluetoothHost() {
        // prepareHost runs first; then come the runtime permissions for a BLE scan and connect,
        // NFC and BLE marked as present, and the adapter switched on.
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Opens the screen and holds the device's BLE out-of-band tag to it. */
    static <T extends Activity> ActivityController<T> tagged(Class<T> screen, String mac, String name) {
        bluetoothHost();
        // setup brings the activity to resumed before the tag intent arrives, as when a tag is
        // held to a screen that is already open.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // The record carries OobBle's MIME type with the address and name, which the reader takes
        // as the device to connect to.
        NdefMessage oob = new NdefMessage(AbstractOob.create(OobBle.MIME_TYPE, mac, name).getNdefRecord());
        // Tag has no public constructor, so createMockTag is called by reflection with an id and
        // two technology codes, each with an empty extras bundle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {1, 6}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 1L));
        // newIntent delivers the discovery the way a running activity receives it; the NDEF
        // messages extra carries the out-of-band record.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2, 3, 4})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {oob}));
        return controller;
    }

    /**
     * Runs the main looper while the reader works until the view shows the text, up to a minute;
     * the main looper's clock goes on as the host's does.
     */
    static void awaitText(TextView view, String text) throws InterruptedException {
        // The loop stops as soon as the text matches; if the minute runs out, the assertEquals
        // reports the text actually shown.
        for (int i = 0; i < 1200 && !text.equals(view.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(text, view.getText().toString());
    }

    /** A meter with two records, paired with the phone before; the phone reads all its records. */
    static GlucoseMeter pairedMeter() {
        // Unlike bluetoothHost, no NFC or BLE feature is set, because read starts the reader
        // directly rather than from a tag.
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The preference named by nfc_multi_msmt_key is committed synchronously, so it is stored
        // before the first read starts.
        ApplicationConfigPreferences.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.nfc_multi_msmt_key), true).commit();
        // The third argument is the battery level; 15 is low but not critical under the thresholds
        // in ReadBatchReviewJobTest, so read meets the low-battery dialog.
        GlucoseMeter meter = new GlucoseMeter(MAC, "meter+ 0001", 15, new GregorianCalendar());
        meter.addRecord(1, hoursAgo(2), 120);
        meter.addRecord(2, hoursAgo(1), 95);
        // Registered as bonded with the default adapter, the one the reader queries.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter.getDevice()));
        return meter;
    }

    /** Starts the reader as an NFC tag's out-of-band record naming the meter does; returns the review. */
    static Intent read(MainActivity main) throws InterruptedException {
        Bundle hints = new Bundle();
        // The name hint matches the meter's advertised name.
        hints.putString("at.ac.valvorix.blereader.ble.HINT_DEVICE_NAME", "meter+ 0001");
        main.startBleReader(MAC, hints);
        // Accepting the low-battery warning lets the read go on to the review list.
        AlertDialog battery = awaitDialog(main.getString(R.string.power_mgmt_low_title));
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent review = awaitStarted(main, MsmtListSelectorFragmentActivity.class);
        // awaitStarted returns null after a minute, and this assertion turns that into a test
        // failure.
        assertNotNull(review);
        return review;
    }

    static byte[] lastWrite(GattPeripheral meter) {
        // The most recent write is the one under test, for example the record access request that
        // follows the meter's setup steps.
        return meter.getWrites().get(meter.getWrites().size() - 1);
    }

    static List<String> glucoseValues(Intent review) {
        List<String> values = new ArrayList<>();
        // The container id in the review intent names the bundle the reader filled; each value is
        // read under the default glucose key as a string such as "120.0".
        for (Measurement m : MeasurementBundler.get(review.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1))
                .getMeasurements()) {
            values.add(m.getValue(MdcDevSpecProfileGlucose.GLUCOSE_DEFAULT));
        }
        return values;
    }

    static GregorianCalendar hoursAgo(int hours) {
        GregorianCalendar time = new GregorianCalendar();
        // add with a negative amount rolls the date back when needed, so 0 means now and 2 means
        // two hours earlier.
        time.add(GregorianCalendar.HOUR_OF_DAY, -hours);
        return time;
    }

    /** Runs the main looper, its clock going on, while the reader works in the background until a dialog shows, up to a minute. */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        // After each 50 ms of looper time the shown dialogs are checked; after 1200 rounds the
        // method throws instead of returning null.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Runs the main looper while the reader's background work goes on, up to a minute. */
    static Intent awaitStarted(android.app.Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round drains every started intent; intents for other screens are consumed and
            // dropped.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(started.getComponent().getClassName())) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        // Returning null leaves the decision to the caller; read asserts that the result is not
        // null.
        return null;
    }
}

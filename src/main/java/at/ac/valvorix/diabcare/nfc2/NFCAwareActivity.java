/*
 * Base activity that turns NFC tag taps and Bluetooth LE readouts into measurements, leaving
 * layout and final handling to subclasses. Tags arrive through foreground dispatch in onNewIntent,
 * where the tag's technology list picks either a FeliCa reader or an NDEF reader; the nfcBusy flag
 * admits one tag at a time, and the result receivers clear it again. Readers report through
 * ResultReceiver subclasses, which pass measurements to processMeasurements;
 * MeasurementPreProcessTask then reports to MeasurementPreProcessReceiver, which hides the
 * processing dialog and calls the subclass's onMeasurementsAvailable. BLE readouts go through
 * startBleReader, the location-permission check and BleReaderHandler, which parses attributes on a
 * single worker thread. App credentials are kept on the activity's intent and re-checked by a
 * LocalAuthenticator on every resume.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.ac.valvorix.blereader.ble.AsyncTaskBleReader;
import at.ac.valvorix.blereader.ble.BleDeviceType;
import at.ac.valvorix.blereader.ble.Describable;
import at.ac.valvorix.blereader.ble.MacAddress;
import at.ac.valvorix.blereader.ble.gatt.BaseAttribute;
import at.ac.valvorix.blereader.ble.gatt.C_00002a18_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a19_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a23_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a24_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a25_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a29_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a2b_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a35_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002a9d_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002b01_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_0000fed1_494c_4f47_4943_544543480000;
import at.ac.valvorix.blereader.ble.gatt.NumberAttribute;
import at.ac.valvorix.blereader.ble.gatt.S_00001808_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment;
import at.ac.valvorix.commons.ble.provider.LastKnownContract;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.nfc.ndef.MimeTypeRecord;
import at.ac.valvorix.commons.droid.nfc.ndef.OobBle;
import at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.SequenceCounter;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.commons.droid.util.gui.ImeDoneClickListener;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.gui.PocDateTime;
import at.ac.valvorix.commons.gui.TimeFormatter;
import at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment;
import at.ac.valvorix.commons.gui.validation.DateTimeValidator;
import at.ac.valvorix.commons.gui.validation.Validator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader;
import at.ac.valvorix.herzmobil2.R;

import app.auth.ui.LocalAuthenticator;
import app.observation.bundle.MeasurementBundler;
import app.bluetooth.BluetoothHelper;
import app.bradatec.config.BuildInfo;
import app.device.X73DeviceInfo;
import app.haptics.Haptics;
import app.nfc.NfcHelper;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;
import app.observation.db.MeasurementLoader;
import app.observation.db.MeasurementPersister;
import app.observation.db.MeasurementPreProcessTask;
import app.device.profile.DeviceConfig;
import app.device.profile.DeviceProfile;
import app.nfc.felica.FelicaReader;
import app.nfc.legacy.NdefReadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract activity which handles all NFC related dispatching and handling logic.
 *
 */
public abstract class NFCAwareActivity extends Activity implements InactivityTimer.AppFinishListener,
        AppAuthCredentials.CredentialsListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Package-private and static so the static nested receivers and handlers log through the same
     * logger as the activity.
     */
    static final Logger LOG = LoggerFactory.getLogger(NFCAwareActivity.class);

    private ProgressDialog progressDialog;
    /**
     * Set from NfcAdapter.EXTRA_ID each time a tag is accepted in onNewIntent, and handed to
     * NdefReadTask together with the NDEF messages.
     */
    private byte[] lastTagId;
    /**
     * Holds the ordinal of AccountUtils.getAccountStatus, not the enum itself; it is refreshed in
     * onCreate and onResume, and updateTitle compares it by position against SERVICE_KNOWN, so the
     * declaration order of AccountStatus matters.
     */
    protected int accountType;

    /**
     * Created in onCreate to relaunch this same (sub)class single-top, so dispatched tags reach
     * onNewIntent; onResume replaces it with a service PendingIntent when the activity was
     * launched by NFC, and then hands whichever one is current to NfcHelper.enableDispatch.
     */
    private PendingIntent pendingIntent;
    public GuiUtil guiUtil;
    Button pocDateButton;
    Button pocTimeButton;
    public PocDateTime pocDateTime;
    /**
     * Filled only through addValidator (initPocDateTime adds the date/time validator);
     * validateRanges runs every entry in insertion order.
     */
    private final List<Validator> validators = new ArrayList();
    /**
     * The measurement a subclass is editing; onPause, xml_dismiss, setPocDateTimeToNow and
     * loadReferencedMeasurement all dereference it, so it must be set before those run.
     */
    public Measurement measurement;
    /**
     * Built once in onCreate as a non-cancelable dialog and reused; showProcessingWithText swaps
     * its title and text, and showProcessingDialog shows or dismisses it.
     */
    private Dialog processingDialog;
    private TextView processingText;

    /**
     * Current app credentials; set from an NDEF launch, from request code 10 in onActivityResult,
     * from CredentialsHandler, or reloaded from the intent in onResume; reauthenticate clears it.
     */
    private AppAuthCredentials credentials;
    private LocalAuthenticator authenticator;
    /**
     * A CredentialsHandler created in onCreate; onResume takes a fresh reply message from it for
     * the authenticator on every resume.
     */
    private Handler uiHandler;

    /**
     * The last value passed to executeBleReader; in startBleReader this is the device's
     * MacAddress, while the AsyncTask itself lives in activeReader.
     */
    Describable.Labeled bleReader;

    private final SequenceCounter invokeIds = new SequenceCounter();

    /**
     * Both players are created once in onStart so a result sound can start without loading delay;
     * the result receivers start them on success or error codes.
     */
    private MediaPlayer successPlayer;
    private MediaPlayer errorPlayer;

    /**
     * The reader waiting for permission and Bluetooth; setActiveReader admits only an unstarted
     * task, onRequestPermissionsResult needs it non-null to proceed, and LegacyKitResultReceiver
     * starts no OOB reader while it exists and is not FINISHED.
     */
    AsyncTask activeReader;

    protected final TimeFormatter uiHelper = TimeFormatter.getInstance();

    /**
     * Block touches for the configured timeout, if enabled in the settings.
     */
    private void blockTouchIfConfigured() {
        // Zero or a negative value turns touch blocking off; the value is passed to
        // Handler.postDelayed inside TouchBlocker, so it is read as milliseconds.
        long tst = ApplicationConfigPreferences.getTouchProtectTimeout();
        if (tst > 0) {
            // android.R.id.content is the container that holds the activity's layout, so the
            // blocking view is added above every view of the subclass.
            ViewGroup r = (ViewGroup) findViewById(android.R.id.content);
            TouchBlocker.blockTouch(r, tst);
        }
    }

    /**
     * Touch listener which is attached to the views passed to {@link #setTouchListeners(View[])}.
     */
    protected final View.OnTouchListener touchListener = new TouchListener(this);

    /**
     * Update the title of this activity: the account name if the service is known,
     * the app name otherwise.
     */
    private void updateTitle() {
        // Only statuses declared after SERVICE_KNOWN show the account name; SERVICE_KNOWN itself
        // and earlier statuses fall back to the app name. Html.fromHtml is applied in both
        // branches, so markup in the name or string is rendered, not shown literally.
        if (accountType > AccountUtils.AccountStatus.SERVICE_KNOWN.ordinal()) {
            setTitle(Html.fromHtml(AccountUtils.getAccount(this).name));
        } else {
            setTitle(Html.fromHtml(getResources().getString(R.string.app_name)));
        }
    }


    /**
     * At most one auto-commit task is tracked: enableAutoCommit cancels the previous one before
     * storing the new one, and cancelAutoCommit passes the current (possibly null) task to
     * GuiUtil.
     */
    private AutoClickTask autoCommitTask = null;

    /**
     * Cancel a pending auto commit.
     */
    public void cancelAutoCommit() {
        // Called from onPause, xml_dismiss and xml_save so that a pending automatic click cannot
        // fire after the screen is left or the measurement dismissed; guiUtil is created in
        // onCreate, so this must not run before it.
        LOG.debug("Cancelling autoCommit");
        guiUtil.cancelAutoCommit(autoCommitTask);
    }

    public String getPocTimeText() {
        // Requires initPocDateTime to have run, since pocDateTime is only created there.
        return pocDateTime.getTimestamp();
    }

    protected void hideProcessingDialog() {
        // Hiding always dismisses, even when the dialog is not showing.
        showProcessingDialog(false);
    }

    protected void initPocDateTime() {
        // Looks up views by id, so a subclass must call this after setContentView with a layout
        // containing poc_time and poc_date.
        pocTimeButton = (Button) findViewById(R.id.poc_time);
        pocDateButton = (Button) findViewById(R.id.poc_date);
        pocDateTime = new PocDateTime(pocTimeButton, pocDateButton, this);

        // Registering the validator here makes validateRanges check the chosen date and time; each
        // call adds another validator, so calling it twice checks the same widgets twice.
        addValidator(new DateTimeValidator(pocDateTime));
    }

    /**
     * Admits one tag at a time: onNewIntent sets it when it accepts a tag, and it is cleared by
     * the unknown-technology branch, by error, not-supported and finished results of the
     * receivers, and by MeasurementPreProcessReceiver once all results are in. It is
     * package-private so the static nested classes can clear it.
     */
    boolean nfcBusy = false;

    /**
     * Show the adjuster for PoC Date & Time.
     */
    protected void showAdjustedDatePicker() {
        // DialogFragment.show commits this transaction, which throws IllegalStateException once
        // the activity state has been saved; the catch below just logs and shows nothing.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment newFragment =
                PocDateTime.AdjustedTimeDatePickerDialog.newInstance(
                        pocDateTime);

        try {
            newFragment.show(ft, PocDateTime.AdjustedTimeDatePickerDialog.class.getName());
        } catch (IllegalStateException e) {
            // The picker is simply not shown in this case; no retry follows.
            LOG.error("Couldn't show adjusted timedate picker dialog - no active activity: " + e);
        }
    }

    /**
     * Display the date picker.
     */
    protected void showDatePicker() {
        // Same pattern as the adjusted picker: the fragment is bound to pocDateTime, so
        // initPocDateTime must have run.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment datePickerDialogFragment =
                PocDateTime.DatePickerDialogFragment.newInstance(
                        pocDateTime);

        try {
            datePickerDialogFragment.show(ft, PocDateTime.DatePickerDialogFragment.class.getName());
        } catch (IllegalStateException e) {
            LOG.error("Couldn't show date picker dialog - no active activity: " + e);
        }
    }

    /*
      * Toast Notification allowing for individual view configuration (i.e. layout)
      */
    protected void showNotSupportedToast() {
        // Uses the activity as context, while the discarded and persisted toasts below use the
        // application context.
        GuiUtil.ToastBuilder tb = GuiUtil.ToastBuilder.create(this, R.layout.nfc_interaction_toast);
        tb.setDuration(Toast.LENGTH_LONG);
        tb.setTextById(R.id.nfcInteractionToastText, R.string.felica_not_supported);
        tb.show();
    }

    protected void showDiscardedToast() {
        Context context = getApplicationContext();

        // The application context lets the toast outlive the activity, which matters because
        // discarding usually finishes the activity right after.
        GuiUtil.ToastBuilder tb = GuiUtil.ToastBuilder.create(context, R.layout.nfc_interaction_toast);
        LOG.debug("Msmt discarded");
        tb.setDuration(Toast.LENGTH_SHORT);
        tb.setTextById(R.id.nfcInteractionToastText, R.string.measurements_discarded);
        tb.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_cancel_6_64x64);
        tb.show();
    }

    /**
     * Show a dialog indicating that the measurement has been dismissed.
     */
    protected void showDismissDialog() {
        // The dialog receives resource ids as ints under the fragment's keys rather than resolved
        // strings.
        NotificationHelper.AlertDialogFragment dlgFrag;

        dlgFrag = new NotificationHelper.AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(NotificationHelper.AlertDialogFragment.KEY_TITLE, R.string.dialog_title_measurement_dismiss);
        args.putInt(NotificationHelper.AlertDialogFragment.KEY_MESSAGE, R.string.dialog_body_measurement_dismiss);
        args.putInt(NotificationHelper.AlertDialogFragment.KEY_POSITIVE_BUTTON, R.string.ok);
        dlgFrag.setArguments(args);

        // show DialogFragment
        FragmentManager fm = getFragmentManager();
        try {
            // show fails with IllegalStateException after the activity state has been saved; the
            // dialog is then just skipped.
            dlgFrag.show(fm, NotificationHelper.AlertDialogFragment.fragmentTag);
        } catch (IllegalStateException e) {
            LOG.error("Couldn't show dismiss msmt dialog - no active activity: " + e);
        }
    }

    /**
     * Display a toast indicating that we cannot process msmts from this modality for this appuser
     */
    protected void showBlockedToast() {
        // Used for measurements from a modality that isModalityBlocked reports as blocked for the
        // current profile.
        GuiUtil.ToastBuilder tb = GuiUtil.ToastBuilder.create(this, R.layout.nfc_interaction_toast);
        tb.setDuration(Toast.LENGTH_LONG);
        tb.setTextById(R.id.nfcInteractionToastText, R.string.modality_blocked);
        tb.show();
    }

    /**
     * Display a toast indicating that the msmts have been persisted
     */
    public void showPersistedToast() {
        // Shown by persistMeasurement after every persist call, whether or not filterPersisted
        // left anything to store.
        Context context = getApplicationContext();
        // Create Toast Notification
        GuiUtil.ToastBuilder tb = GuiUtil.ToastBuilder.create(context, R.layout.nfc_interaction_toast);
        LOG.debug("Persistence completed");
        tb.setDuration(Toast.LENGTH_SHORT);
        tb.setTextById(R.id.nfcInteractionToastText, R.string.measurements_persisted);
        tb.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_apply_6_64x64);

        // Display Toast Notification
        tb.show();
    }

    /**
     * Credentials returned in the result intent.
     */
    private ArrayList<Credentials> credentialsList = new ArrayList();

    /**
     * The result intent we'll send back to the launching activity (if there is one)
     */
    private Intent resultIntent = new Intent();

    /**
     * Set up the result intent to convey the results we extract from the credentials and measurements
     */
    private void updateResultIntent() {
        // Called by addMeasurements after each change. An empty list yields result code 2 with no
        // container; otherwise the whole list is stored again under a new bundler id, which
        // overwrites the previous id extra. For example adding 2 and later 1 new measurement
        // stores a bundle of 2 and then one of 3.
        if (measurements.isEmpty()) {
            // Codes 1 and 2 are at or above Activity.RESULT_FIRST_USER, so the launching activity
            // must compare against these numbers rather than RESULT_OK or RESULT_CANCELED.
            setResult(2, resultIntent);
        } else {
            // add the current measurements to the result intent
            int id = MeasurementBundler.store(measurements);
            resultIntent.putExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, id);
            // add the credentials onto the result intent
            resultIntent.putParcelableArrayListExtra("at.ac.valvorix.commons.util.EXTRA_LOGIN", credentialsList);
            setResult(1, resultIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOG.debug("onActivityResult: " + requestCode);

        // Request code 10 is reached both from a launched activity and from onCredentialsReceived;
        // the resultCode is ignored, so only the presence of data decides what happens.
        switch (requestCode) {
            // Code 10 is also used by onCredentialsReceived to route credentials through here.
            case 10:
                if (data != null) {
                    LOG.debug("Got new credentials to set in the LocalAuthenticator");
                    // A missing extra makes getParcelableExtra return null, which then overwrites
                    // any credentials held so far.
                    credentials = (AppAuthCredentials) data.getParcelableExtra(
                            "at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity.EXTRA_NFC_TAG");
                    // Kept on the activity's current intent so that later lookups through
                    // getIntent, such as the one in onResume, see the same credentials.
                    LocalAuthenticator.setCredentialsInIntent(getIntent(), credentials);
                } else {
                    LOG.debug("Got no credentials to set as a new authentication token");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PiwikAnalytics.init(this);

        // Captured before updateTitle, which reads it.
        accountType = AccountUtils.getAccountStatus(this).ordinal();
        updateTitle();

        // set up NFC Pending Intents
        Intent intent = getIntent();
        LOG.info("Created with intent:" + intent.toUri(Intent.URI_INTENT_SCHEME));
        // FLAG_ACTIVITY_SINGLE_TOP makes the system deliver a dispatched tag to onNewIntent of
        // this running instance instead of starting a new one; getClass() targets the concrete
        // subclass.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        );

        // Read here once and used in onResume to route later tags to the service instead of this
        // activity.
        launchedByNfc = getIntent().getBooleanExtra("at.ac.valvorix.pocdroid.nfc2.nfc_created", false); //false is default val
        // check if we have been started w/ the application NDEF (e.g. a user card tapped on the device)
        checkNdefLaunch(getIntent());

        // Must exist before anything calls cancelAutoCommit or enableAutoCommit.
        guiUtil = GuiUtil.create();
        // show the soft keyboard when the window receives focus
        Window w = getWindow();
        // Asks for the soft keyboard to be shown when the window gets focus.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // initialize processing dialog (progress)
        processingDialog = new Dialog(this);
        // Title and text set here are the defaults; showProcessingWithText replaces both before
        // showing.
        processingDialog.setTitle(R.string.processing_msmts_title);
        processingDialog.setContentView(R.layout.felica_progress);
        processingDialog.setCancelable(false);
        processingText = (TextView) processingDialog.findViewById(R.id.felica_progress_text);
        processingText.setText(R.string.processing_msmts_text);
        // The weak reference lets the activity be collected even while a reply message is still
        // queued; CredentialsHandler then drops the message.
        uiHandler = new CredentialsHandler(new WeakReference<NFCAwareActivity>(this));
    }

    /**
     * Receives the authenticator's reply on the UI thread; only what == 100 is handled, and it
     * must carry AppAuthCredentials in obj.
     */
    private static final class CredentialsHandler extends Handler {

        private final WeakReference<NFCAwareActivity> activityRef;

        public CredentialsHandler(WeakReference<NFCAwareActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, which ends handling early without calling
            // super.
            final NFCAwareActivity activity = activityRef.get();
            if (activity == null) {
                LOG.warn("Activity is gone - ignoring app auth credentials message: " + msg);
                return;
            }
            switch (msg.what) {
                case 100:
                    activity.credentials = (AppAuthCredentials) msg.obj;
                    // Credentials go into the intent before handleLaunchIntent runs, so it works
                    // on the updated intent.
                    LocalAuthenticator.setCredentialsInIntent(activity.getIntent(),
                            activity.credentials);

                    LocalAuthenticator.handleLaunchIntent(activity);

                    break;
                default:
                    // Any other code is only logged; the activity state stays unchanged.
                    LOG.error("Invalid msg received in app auth credentials handler: " + msg);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /*
     * Handle intents delivered via foreground dispatch (e.g. discovered NFC tags)
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        LOG.info("Foreground dispatch, Discovered Tag w/ intent:" + newIntent);

        // Existing credentials are copied onto the new intent before setIntent, so a tag tap does
        // not lose the login that getIntent would otherwise no longer carry.
        if (credentials != null) {
            LocalAuthenticator.setCredentialsInIntent(newIntent,
                    credentials);
        }

        String action = newIntent.getAction();
        // setIntent replaces what getIntent returns, and onResume, which follows onNewIntent,
        // reloads credentials from this new intent.
        setIntent(newIntent);

        // Only a container id above zero counts as content: an absent extra gives -1 and result
        // code 2, while a stored bundle id gives code 1.
        int msmtContainerId = resultIntent.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
        if (msmtContainerId > 0) {
            LOG.debug("Result content available");
            setResult(1, resultIntent);
        } else {
            LOG.debug("Result no content available");
            setResult(2, resultIntent);
        }

        // While the authenticator's validation dialog is open, a tag only supplies credentials
        // (its id wrapped as NfcTag) and no reader is started.
        if (authenticator != null &&
                authenticator.isValidationDialogShowing()) {
            LOG.debug("intent during validation of NFC ID");
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(newIntent.getAction())) {
                byte[] nfcTagId = newIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                LOG.debug("Tag Id received");
                AppAuthCredentials nfcTag = new NfcTag(nfcTagId);
                LocalAuthenticator.setCredentialsInIntent(newIntent, nfcTag);
            }
        } else {
            LOG.debug("no nfc id validation dialog present -> standard procedure");
            super.onNewIntent(newIntent);

            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                // A second tag arriving while one is processed is logged and dropped, not queued.
                if (!nfcBusy) {
                    nfcBusy = true;
                    // extract tag either for Felica or Ndef stuff
                    lastTagId = newIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                    Tag tag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    // NfcF is checked first, so a tag listing both NfcF and NfcA is read as
                    // FeliCa.
                    if (Arrays.asList(tag.getTechList()).contains(NfcF.class.getName())) {
                        LOG.debug("NfcF detected -> FeliCa device");
                        // new Handler() here is bound to the UI thread's looper, so the receiver's
                        // onReceiveResult runs on the UI thread.
                        new FelicaReader(this, new FeliCaResultReceiver(this, new Handler())).execute(tag);
                    } else if (containsAnyTech(tag.getTechList(), Ndef.class.getName(), NfcA.class.getName())) {
                        LOG.debug("Ndef detected -> KIT device");
                        NdefMessage[] msgs = extractNdefMessages(newIntent);
                        new NdefReadTask(this, new LegacyKitResultReceiver(this, new Handler()), lastTagId).execute(msgs);
                    } else {
                        LOG.warn("Unknown technology detected, ignoring tag with tech list: " + Arrays.asList(tag.getTechList()));
                        // Clearing the flag here is what lets the next tag through, since no
                        // reader will report back for an unknown technology.
                        nfcBusy = false;
                    }
                } else {
                    LOG.warn("Processing an NFC event already - skipping this one");
                }
            }
        }
    }

    /**
     * Helper to extract NDEF records from the intent.
     *
     * @param intent The Intent, commonly obtained trough the onNewIntent callback.
     * @return an array of NDEF messages or zero-length array.
     */
    private NdefMessage[] extractNdefMessages(Intent intent) {
        // Starts as an empty array so the result is never null: a null intent or a tag without
        // NDEF messages both return length 0.
        NdefMessage[] msgs = {};
        if (intent != null) {
            // Parse the intent
            Parcelable[] rawMsgs =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // If the tag has NDEF Records...
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                int i = 0;
                for (Parcelable p : rawMsgs) {
                    // Each Parcelable in the NDEF extra is cast directly; the index follows the
                    // extra's order.
                    msgs[i++] = (NdefMessage) p;
                }
            }
        }
        return msgs;
    }

    /**
     * Check if any of the given technologies is contained in the tag's tech list.
     */
    private boolean containsAnyTech(String[] techList, String... techs) {
        // Intersects the tag's technologies with the wanted ones; e.g. tech list {NfcA,
        // MifareUltralight} with wanted {Ndef, NfcA} leaves {NfcA}, so the result is true. Passing
        // no wanted technologies always gives false.
        HashSet<String> common = new HashSet<>(Arrays.asList(techList));
        common.retainAll(Arrays.asList(techs));
        return !common.isEmpty();
    }

    /*
     * Disable foreground intent dispatching
     */
    @Override
    protected void onPause() {
        LOG.debug("onPause");
        // Stops a pending automatic click before the activity leaves the foreground.
        cancelAutoCommit();

        super.onPause();
        // Foreground dispatch may only be active while the activity is in the foreground; onResume
        // enables it again.
        NfcHelper.disableDispatch(this);

        // disable inactivity timer
        InactivityTimer timer = InactivityTimer.getInstance();
        // The timer is restarted in onResume through onUserInteraction, unless the timer itself
        // started the activity.
        timer.cancelTimer();

        // if there are pending measurements, discard them
        LOG.debug("are we having a valid pending msmt from an NFC device?");
        // A pending measurement is discarded only when it exists, contains NFC-sourced values and
        // passes all validators (checked silently); discarding with true also finishes the
        // activity. A measurement that fails validation stays untouched.
        if (measurement != null && measurement.containsModality(SyncContract.SourceType.NFC) &&
                validateRanges(false)) {
            LOG.debug("Discarding Msmt: " + measurement);
            discardMeasurement(measurement, true);
        } else {
            LOG.debug("No valid pending (nfc) msmt - skipping");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Activity.onRequestPermissionsResult exists only from API 23 on, so the super call is
        // skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        LOG.debug(".onRequestPermissionsResult: {}", requestCode);
        switch (requestCode) {
            // 101 is the request code executeBleReader uses, including its direct call when the
            // permission is already granted.
            case 101:
                // Check if the only required permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOG.info("BLib.onRequestPermissionsResult: user accepted permission");
                    // activeReader is set by startBleReader before executeBleReader, so with that
                    // order the reader is found here and Bluetooth is enabled with
                    // BleReaderRunnable.
                    if (activeReader != null) {
                        BluetoothHelper.enableBluetooth(this,
                                new BleReaderRunnable(this)
                                , null);
                    } else {
                        LOG.warn("Got back from requesting permissions for ble reader, but no reader " +
                                "pending - ignoring");
                    }
                } else {
                    // Permission request was denied.
                    LOG.warn("User did not grant permission - we won't be able to scan nor add devices");
                    // On denial only a dialog is shown; activeReader stays set and no reader is
                    // started.
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.error_74x74)
                            .setTitle(R.string.permission_required_missing_location_title)
                            .setMessage(R.string.permission_required_missing_location_message)
                            .show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flag which tells us whether this activity was launched by an NFC event.
     */
    private boolean launchedByNfc = false;

    /**
     * Resume foregroud dispatching.
     */
    @Override
    protected void onResume() {
        // Runs after onCreate and after every onNewIntent, so the state set below reflects the
        // newest intent.
        super.onResume();

        // update account info
        accountType = AccountUtils.getAccountStatus(this).ordinal();

        // block touch
        blockTouchIfConfigured();

        if (!getIntent().getBooleanExtra(
                     "at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", false)) { //false is default val
           // Resets the inactivity timer as if the user had touched the screen; skipped when the
           // intent carries the timer's auto-close flag so the timer's own launch doesn't count as
           // activity.
           onUserInteraction();
        } // else: if the inactivity timer started us, we don't want to reset the timer...

        // With an NFC launch the date and time buttons are disabled, and dispatch is redirected to
        // Ngc3842Service with this component as caller, so later tags go to the service rather
        // than to onNewIntent.
        if (launchedByNfc) {
            LOG.debug("detected NFC launch of activity - disallow editing and will swallow further NFC events");
            // if the activity has been launched by the NFC tag, don't allow to enter data
            setButtonsEnabled(false);

            // and let the NFC subsystem know that we're already processing
            Intent i = new Intent(this, Ngc3842Service.class);
            i.putExtra("at.ac.valvorix.diabcare.nfc2.Ngc3842Service.EXTRA_CALLER", getComponentName().flattenToShortString());

            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take over the new
            // caller extra.
            pendingIntent = PendingIntent.getService(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            LOG.debug("activity has been launched manually");
        }

        // Pairs with the disable call in onPause; the PendingIntent used is whichever one the
        // branch above left in place.
        NfcHelper.enableDispatch(this, pendingIntent);

        // initialize auth
        if (authenticator == null) {
            authenticator = new LocalAuthenticator(this);
        }

        // Reloaded from the intent on every resume, replacing in-memory credentials; an intent
        // without the extra yields null.
        credentials = getCredentialsFromIntent(getIntent());
        LOG.debug("mCredentials: " + (credentials != null ? "present" : "none"));

        // The authenticator replies through uiHandler, i.e. CredentialsHandler; a fresh message is
        // obtained each time because a Message is sent once.
        authenticator.setReplyMessage(uiHandler.obtainMessage());
        authenticator.authenticateFromIntent();
    }

    /**
     * Get app auth credentials from the intent.
     *
     * @param intent The intent from which to extract the credentials.
     * @return an instance of {@link AppAuthCredentials} or <code>null</code> if non existed in the intent.
     */
    public static AppAuthCredentials getCredentialsFromIntent(Intent intent) {
        // Static so it can be used without an activity; a null intent or a missing extra both give
        // null.
        AppAuthCredentials credentials = null;
        if (intent != null && intent.hasExtra("at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS")) {
            credentials = intent.getParcelableExtra("at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS");
        }
        return credentials;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // load the media players so that we can hit them immediately
        if (successPlayer == null) {
            successPlayer = MediaPlayer.create(this, R.raw.complete);
        }
        if (errorPlayer == null) {
            errorPlayer = MediaPlayer.create(this, R.raw.error);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released players cannot be reused; they are kept until the activity is destroyed.
        successPlayer.release();
        errorPlayer.release();
    }

    /**
     * Relays user interaction to the inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        // Also invoked directly from onResume to restart the inactivity timer.
        super.onUserInteraction();
        InactivityTimer
                .getInstance().onUserActivity(this);
    }


    /*
     * Display the time picker.
     */
    protected void showTimePicker() {
        // Same transaction and error handling as the date picker; depends on initPocDateTime.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment newFragment =
                PocDateTime.TimePickerDialogFragment.newInstance(
                        pocDateTime);

        try {
            newFragment.show(ft, PocDateTime.TimePickerDialogFragment.class.getName());
        } catch (IllegalStateException e) {
            LOG.error("Couldn't show time picker dialog - no active activity: " + e);
        }
    }

    public boolean validateRangesWithDialog() {
        // Variant for callers that want the validation dialog shown on failure.
        return validateRanges(true);
    }

    public void xml_dismiss(View view) {
        // Cancelling first keeps an automatic click from firing after the measurement is gone; the
        // activity finishes only if the measurement was not empty.
        cancelAutoCommit();
        discardMeasurement(measurement, true);
    }

    public void xml_pickDate(View view) {
        LOG.debug("xmlPickDate");
        // Short haptic feedback is given before the picker opens.
        Haptics.getInstance(this).vibrateShort();
        showDatePicker();
    }

    public void xml_pickTime(View view) {
        LOG.debug("xmlPickTime");
        Haptics.getInstance(this).vibrateShort();
        showTimePicker();
    }

    protected void xml_save(View view) {
        // The base version only gives haptic feedback and stops a pending auto commit.
        Haptics.getInstance(this).vibrateShort();
        cancelAutoCommit();
    }

    /**
     * Check if we were started by reading an NDEF tag containing a user name (probably via the Ngc service)
     *
     * @param intent The intent which caused the activity to be launched.
     */
    private void checkNdefLaunch(Intent intent) {
        LOG.debug("Has the app been launched by an ExampleCorp username NDEF message?");
        // Only an NDEF launch whose MIME type is the user card type is treated as a login; other
        // launches leave credentials untouched.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            LOG.debug("we've been started by an NDEF action");
            if ("application/vnd.ait.user".equals(intent.getType())) {
                LOG.debug("we've been started with an username tag");
                LOG.debug("TagId: " + intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                // The tag's id becomes the credential; the same id is written into the launch
                // intent for the authenticator.
                credentials = new NfcTag(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

                LOG.debug("Got NFC Tag credentials");
                LocalAuthenticator.setCredentialsInIntent(intent, credentials);
            }
        }
    }

    public void setCredentialsInIntent(Intent intent) {
        // Writes the current credentials even when null, which clears them from the intent.
        LOG.debug("Setting credentials in the intent: " + (credentials != null ? "present" : "none"));
        LocalAuthenticator.setCredentialsInIntent(intent, credentials);
    }

    /**
     * Clear local credentials and invoke the authentication again.
     */
    public void reauthenticate() {
        // Reached from onAppFinish, i.e. when the inactivity timer fires: the login is dropped
        // from memory and intent first, then authentication runs again unless the activity is
        // already finishing.
        LOG.debug("Clearing local credentials (due to inavctivity) and re-authenticate");
        credentials = null;
        setCredentialsInIntent(getIntent());

        if (authenticator != null) {
            if (!isFinishing()) {
                authenticator.authenticateFromIntent();
            } else {
                LOG.debug("We are finishing already - won't authenticate again");
            }
        }
    }

    /**
     * Hide or show a modal processing dialog.
     *  @param show A flag indicating if the dialog shall be shown (<code>true</code>)
     *               or hidden (<code>false</code>)
     */
    private void showProcessingDialog(boolean show) {
        // Showing is skipped if the dialog is already visible, so repeated calls from several
        // receivers don't stack; hiding always dismisses.
        if (show) {
            if (!processingDialog.isShowing()) {
                processingDialog.show();
            }
        } else {
            processingDialog.dismiss();
        }
    }

    /**
     * Show the processing dialog with the given title and text.
     */
    protected void showProcessingWithText(int titleId, int textId) {
        // Reuses the single dialog from onCreate, changing title and text before showing it.
        processingDialog.setTitle(titleId);
        processingText.setText(textId);
        showProcessingDialog(true);
    }

    /**
     * Callback when we're finished processing measurements - just a little hook
     * for subclasses to become aware that processing is done and can e.g. enable buttons or whatnot...
     *
     */
    protected abstract void onMeasurementsAvailable(ArrayList<Measurement> msmts);

    public void persistMeasurement(Measurement msmt, boolean finishActivity) {
        // addMeasurement, filterPersisted and persist must run in this order so measurements
        // already stored are removed before writing.
        MeasurementPersister mp = new MeasurementPersister(this);

        // persist the measurement
        mp.addMeasurement(msmt);
        mp.filterPersisted();
        mp.persist();

        showPersistedToast();
        // The persisted toast uses the application context, so it stays visible after finish.
        if (finishActivity) {
            finish();
        }
    }

    public void updateProgress(int progress, int max) {
        // Max is set before progress because ProgressBar clamps progress to its current max;
        // showProgressDialog starts with max 0. Example: updateProgress(3, 10) gives 3 of 10, and
        // updateProgress(10, 10) then dismisses the dialog. Requires showProgressDialog to have
        // run.
        progressDialog.setMax(max);
        progressDialog.setProgress(progress);

        if (progress >= progressDialog.getMax()) {
            LOG.debug("progress ended - dismiss dlg");
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAppFinish() {
        // The inactivity timeout leads to re-authentication rather than finishing the activity.
        reauthenticate();
    }

    /**
     * Set the given credentials as the current ones in the intent.
     */
    @Override
    public void onCredentialsReceived(AppAuthCredentials credentials) {
        // Routes the credentials through the request code 10 branch of onActivityResult by storing
        // them under the key that branch reads; the resultCode 0 passed there is ignored.
        Intent intent = getIntent();
        intent.putExtra("at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity.EXTRA_NFC_TAG",
                credentials);
        onActivityResult(10, 0, intent);
        LOG.debug("Persisted PW set as current credential in intent");
    }

    /**
     * Handle a login record read from a tag.
     */
    private void onLoginEvent(Credentials credentials) {
        LOG.debug("Processing login event");
        // The processing dialog is hidden before the subclass gets the credentials, so any UI it
        // opens is not covered by it.
        hideProcessingDialog();

        onCredentialsAvailable(credentials);
    }

    /**
     * Callback when we've got new credentials...
     */
    protected abstract void onCredentialsAvailable(Credentials credentials);

    /**
     * Get the NFC Adapter, or null if there is no NFC capability available.
     *
     * @return The adapter, or <code>null</code>.
     */
    public static NfcAdapter getNfcAdapter(Context context) {
        NfcAdapter nfcAdapter = null;
        // The feature check comes first, so devices without NFC get null rather than any adapter
        // lookup.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
        return nfcAdapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, so no further handling of the selection follows.
        return true;
    }

    /**
     * Run all registered validators.
     * Display a dialog listing the issues if requested and there are any.
     *
     * @return true if all validations pass, false otherwise.
     */
    protected boolean validateRanges(boolean showDlgOnFailure) {
        // All validators run even after one fails, so the dialog lists every problem. Example: two
        // validators returning one and zero errors give a list of one, so the result is false and,
        // if requested, the dialog shows one line; no validators at all gives true.
        LOG.debug("Validating ranges");

        List<CharSequence> failures = new ArrayList<CharSequence>();
        for (Validator v : validators) {
            Collection<CharSequence> errors = v.validate();
            failures.addAll(errors);
            LOG.debug(v.toString() + " is in range: " + errors.isEmpty());
        }
        if (showDlgOnFailure && !failures.isEmpty()) {
            showValidationDialog(failures);
        }
        return failures.isEmpty();
    }

    /**
     * Discard a non-empty measurement via the persistence store.
     *
     * @param msmt     a measurement to be dismissed
     * @param doFinish a flag to indicate whether the activity should be finished or not.
     */
    public void discardMeasurement(Measurement msmt, boolean doFinish) {
        // An empty measurement is only logged, and the activity is not finished even when doFinish
        // is true.
        Measurement discardedMsmt = msmt;
        if (!discardedMsmt.isEmpty()) {
            MeasurementPersister mp = new MeasurementPersister(this);

            mp.addMeasurement(discardedMsmt);
            // filterPersisted runs before discard, so only entries not yet stored are discarded.
            mp.filterPersisted();
            mp.discard();

            showDiscardedToast();
            if (doFinish) {
                finish();
            }
        } else {
            LOG.debug("Won't discard an empty discarded msmt");
        }
    }

    /**
     * Set the reader which is started once the permissions are granted and Bluetooth is enabled.
     *
     * @param reader A reader which has not been executed yet.
     */
    public synchronized void setActiveReader(AsyncTask reader) {
        // An AsyncTask can be executed only once, so a RUNNING or FINISHED task is rejected;
        // synchronized serializes concurrent setters.
        if (reader.getStatus() != AsyncTask.Status.PENDING) {
            throw new IllegalStateException("Must not set a reader which has already been used before: " + reader.getStatus());
        }
        activeReader = reader;
    }

    /**
     * Show a message dialog that a value is out of the defined range.
     *
     * @param messages The dialog message to be shown.
     */
    protected void showValidationDialog(List<CharSequence> messages) {
        // time to ask the user what he wants to do
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.error_74x74);
        builder.setTitle(R.string.validation_dialog_title);
        // The items have no click listener, so tapping a message does nothing; only the neutral
        // button acts.
        builder.setItems(messages.toArray(new CharSequence[messages.size()]), null);
        builder.setNeutralButton(R.string.ok, new RetryClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();

        // enable autocommit for the button.
        enableAutoCommit(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
    }

    private void processMeasurements(ArrayList<Measurement> measurements) {
        if (measurements == null || measurements.size() == 0) {
            LOG.debug("called without providing measurements");
        }
        LOG.debug("processing {} measurements", measurements.size());

        // The receiver's Handler is bound to the calling thread's looper, so callers must run on a
        // looper thread, and the results come back on that thread. No invoke id is added here, so
        // the receiver's pending set is empty and its first result completes the processing.
        MeasurementPreProcessReceiver mppr =
                new MeasurementPreProcessReceiver(new Handler());
        // perform pre-processing of measurements
        new MeasurementPreProcessTask(mppr).execute(measurements.toArray(
                        new Measurement[measurements.size()]
        ));
    }

    /**
     * Set the measurement time to the current time (unless already present) and show it
     * in the date and time widgets.
     */
    protected void setPocDateTimeToNow() {
        // Uses Clock.now. format3339(false) gives a full date-time, not a date
        // alone. createIfAbsent keeps an existing time, and the widgets show whatever value the
        // measurement ends up with.
        Time time = new Time();
        time.set(Clock.now());
        measurement.createIfAbsent(ObservationCode.MDC_ATTR_TIME_ABS.name(), time.format3339(false),
                SyncContract.SourceType.GENERATED, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        setPocDateTime(measurement.getValue(ObservationCode.MDC_ATTR_TIME_ABS.name()));
    }

    /**
     * Check if the given modality is blocked for the device profile of the given name.
     */
    protected boolean isModalityBlocked(String profileName, SyncContract.SourceType sourceType) {
        // Every profile is checked; if several share the id, the last match decides, and no match
        // means not blocked.
        boolean blocked = false;
        for (DeviceProfile profile : DeviceConfig.getInstance().getProfiles()) {
            if (profileName.toString().equals(profile.getId())) {
                LOG.debug("we found the profile in the config - test if modality is blocked");
                blocked = profile.isModalityBlocked(sourceType);
            }
        }
        LOG.debug(String.format("isModality %s for %s blocked: %s", sourceType.toString(), profileName.toString(),
                Boolean.valueOf(blocked)));
        return blocked;
    }

    /**
     * ResultReceiver is Parcelable, and lint asks subclasses for their own CREATOR; the annotation
     * turns that check off.
     */
    @SuppressLint("ParcelCreator")
    protected static class MCeslIntegrationLibReaderReceiver extends ResultReceiver {
        final SequenceCounter mServiceInvokeId = new SequenceCounter();
        final NFCAwareActivity nfcAwareActivity;


        public MCeslIntegrationLibReaderReceiver(NFCAwareActivity nfcAwareActivity, Handler handler) {
            super(handler);
            this.nfcAwareActivity = nfcAwareActivity;
        }

        /**
         * Error codes 1 to 3 have their own strings; any other value, including the 0 default used
         * when the extra is missing, gets the default message. getOhsrErrorTitle below follows the
         * same mapping.
         */
        private CharSequence getOhsrErrorMsg(int error) {
            String msg;
            switch (error) {
                case 1:
                    msg = nfcAwareActivity.getString(R.string.ohsr_error_1_msg);
                    break;
                case 2:
                    msg = nfcAwareActivity.getString(R.string.ohsr_error_2_msg);
                    break;
                case 3:
                    msg = nfcAwareActivity.getString(R.string.ohsr_error_3_msg);
                    break;
                default:
                    msg = nfcAwareActivity.getString(R.string.ohsr_error_default_msg);
            }
            return msg;
        }

        private CharSequence getOhsrErrorTitle(int error) {
            String title;
            switch (error) {
                case 1:
                    title = nfcAwareActivity.getString(R.string.ohsr_error_1_title);
                    break;
                case 2:
                    title = nfcAwareActivity.getString(R.string.ohsr_error_2_title);
                    break;
                case 3:
                    title = nfcAwareActivity.getString(R.string.ohsr_error_3_title);
                    break;
                default:
                    title = nfcAwareActivity.getString(R.string.ohsr_error_default_title);
            }
            return title;
        }

        private void showErrorDlg(int error) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(nfcAwareActivity);
            dlgBuilder.setMessage(getOhsrErrorMsg(error));

            dlgBuilder.setTitle(getOhsrErrorTitle(error));
            dlgBuilder.setIcon(R.drawable.error_74x74);
            // DismissListener receives this receiver, not the activity.
            dlgBuilder.setPositiveButton(android.R.string.ok, new DismissListener(this));
            dlgBuilder.show();
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LOG.debug("Result received: " + resultCode);

            switch (resultCode) {
                case 2: {
                    // A result without the error extra gives 0, which maps to the default title
                    // and message.
                    int error = resultData.getInt("at.ac.valvorix.pocDroid.mCesl.EXTRA_ERROR", 0);
                    LOG.debug("Received error");
                    // The error path plays the error sound, releases nfcBusy so the next tag is
                    // accepted, and shows the error dialog followed by the power management dialog
                    // with the ICON device type.
                    nfcAwareActivity.errorPlayer.start();
                    nfcAwareActivity.nfcBusy = false;

                    showErrorDlg(error);

                    // get the power mgmt data and state (we always want them...)
                    FragmentManager fm = nfcAwareActivity.getFragmentManager();
                    DialogFragment dlgFrag = new PowerMgmtDialogFragment();
                    Bundle args = new Bundle();
                    String deviceType = BleDeviceType.ICON.toString();
                    args.putString("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_DEVICE_TYPE", deviceType);
                    args.putParcelable("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_POWER_MGMT_DATA",
                            resultData.getParcelable("at.ac.valvorix.pocDroid.mCesl.EXTRA_POWER_MGMT_DATA"));
                    dlgFrag.setArguments(args);

                    // show DialogFragment
                    try {
                        dlgFrag.show(fm, "at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment");
                    } catch (IllegalStateException e) {
                        LOG.error("Couldn't show power mgmt dialog (openhealth/error) - no active activity: " + e);
                    }
                    break;
                }
                // Code 5 plays the success sound, shows a toast only in debuggable builds, and
                // opens the processing dialog.
                case 5:
                    LOG.debug("========================================\n" +
                            "****************************************\n" +
                            "****** Reader is processing already ****\n" +
                            "****************************************\n" +
                            "========================================\n");
                    nfcAwareActivity.successPlayer.start();
                    if (BuildInfo.debuggable) {
                        Toast.makeText(nfcAwareActivity, nfcAwareActivity.getString(R.string.felica_success), Toast.LENGTH_SHORT).show();
                    }

                    nfcAwareActivity.showProcessingDialog(true);
                    break;
                // Measurements are not processed here; MeasurementRunnable is set as dismiss
                // callback, so they are handed on only when the power management dialog is
                // dismissed.
                case 3: {
                    LOG.debug("Received finished - data:" + resultData);

                    final ArrayList<Measurement> msmts = resultData.getParcelableArrayList("at.ac.valvorix.pocDroid.mCesl.EXTRA_RESULT_MEASUREMENT");
                    // get the power mgmt data and state (we always want them...)
                    FragmentManager fm = nfcAwareActivity.getFragmentManager();
                    PowerMgmtDialogFragment dlgFrag = new PowerMgmtDialogFragment();
                    // the readings are handed on once the dialog is dismissed
                    dlgFrag.setDismissCallback(new MeasurementRunnable(this, resultData, msmts));
                    Bundle args = new Bundle();
                    String deviceType;
                    // The first measurement decides the device type: a non-glucose type gives
                    // DEFAULT, while an empty list or a glucose first entry gives ICON.
                    if (!msmts.isEmpty() && !MdcDevSpecProfileGlucose.MSMT_TYPE.toString().equals(msmts.get(0).getType())) {
                        deviceType = BleDeviceType.DEFAULT.toString();
                    } else {
                        deviceType = BleDeviceType.ICON.toString();
                    }
                    args.putString("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_DEVICE_TYPE", deviceType);
                    args.putParcelable("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_POWER_MGMT_DATA",
                            resultData.getParcelable("at.ac.valvorix.pocDroid.mCesl.EXTRA_POWER_MGMT_DATA"));
                    dlgFrag.setArguments(args);

                    // show DialogFragment
                    try {
                        dlgFrag.show(fm, "at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment");
                    } catch (IllegalStateException e) {
                        LOG.error("Couldn't show power mgmt dialog (openhealth/success) - no active activity: " + e);
                    }
                    break;
                }
                case 4:
                    nfcAwareActivity.showNotSupportedToast();
                    LOG.debug("Received result from not supported device");
                    nfcAwareActivity.nfcBusy = false;
                    break;
                // Code 1 marks the reader as running and sets nfcBusy; codes 2 and 4 clear it.
                case 1:
                    LOG.debug("Received running");
                    nfcAwareActivity.nfcBusy = true;
                    break;
                default:
                    LOG.error("Unknown result code from OpenHealthServiceLibReader: " + resultCode);
                    break;
            }
        }
    }

    /**
     * Non-static so it can hide the activity's processing dialog, clear nfcBusy and call
     * onMeasurementsAvailable directly.
     */
    @SuppressLint("ParcelCreator")
    public class MeasurementPreProcessReceiver extends ResultReceiver {
        public static final int RESULT_OK = 0;
        public static final int RESULT_NONE_TO_PERSIST = 1;
        public static final int RESULT_FAILED = 2;
        public static final int RESULT_NONE_VALID = 3;

        public static final String EXTRA_INVOKE_ID = "at.ac.valvorix.diabcare.nfc2.NFCAwareActivity.MeasurementPreProcessReceiver.InvokeId";
        /**
         * Declared as Collection, so remove(invokeId) autoboxes the int and removes by value,
         * never by index.
         */
        private Collection<Integer> mInvokeIds = new ArrayList<Integer>();

        public MeasurementPreProcessReceiver(Handler handler) {
            super(handler);
        }
        public void addInvokeId(int id) {
            LOG.debug("Adding invocation id to receiver: " + id);
            mInvokeIds.add(id);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LOG.debug("Result from PreProcessor: Code:{} Data:{}", resultCode, resultData);
            GuiUtil.ToastBuilder tb;
            // A result without the invoke id extra reads as 0.
            int invokeId  = resultData.getInt(MeasurementPreProcessReceiver.EXTRA_INVOKE_ID);
            // -1 marks a missing container; only RESULT_OK reads from the bundler.
            int msmtContainerId = resultData.getInt(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
            tb = GuiUtil.ToastBuilder.create(NFCAwareActivity.this, R.layout.nfc_interaction_toast);
            tb.setDuration(Toast.LENGTH_LONG);
            ArrayList<Measurement> msmts = new ArrayList<Measurement>();
            switch(resultCode) {
                // Only RESULT_OK fills the list; the other codes show a toast and leave it empty,
                // so the subclass is still called, with no measurements.
                case RESULT_OK:
                    // retrieve the measurements by their container id
                    msmts = (ArrayList) MeasurementBundler.get(msmtContainerId).getMeasurements();
                    LOG.debug("Added measurement: size now: " + msmts.size());
                    break;
                case RESULT_FAILED:
                    tb.setTextById(R.id.nfcInteractionToastText,
                            R.string.measurement_processing_failed);
                    tb.show();
                    break;
                case RESULT_NONE_TO_PERSIST:
                    LOG.info("No measurements need to be persisted");
                    tb.setTextById(R.id.nfcInteractionToastText,
                            R.string.measurements_already_persisted);
                    tb.show();
                    break;
                case RESULT_NONE_VALID:
                    tb.setTextById(R.id.nfcInteractionToastText, R.string.felica_error);
                    tb.show();
                    break;
            }
            LOG.debug("Received result for " + invokeId);
            // The bundle is removed after reading so the bundler doesn't keep every processed
            // container.
            MeasurementBundler.remove(msmtContainerId);
            mInvokeIds.remove(invokeId);

            // check if there are still open invokation ids
            if (mInvokeIds.isEmpty()) {
                LOG.debug("We've received all results - no pending invokation ids");
                hideProcessingDialog();
                nfcBusy = false;
                onMeasurementsAvailable(msmts);
            } else {
                LOG.debug("Still waiting for invocation ids: " + mInvokeIds.size());
            }
        }
    }

    /**
     * Accumulates everything given to addMeasurements, with duplicates skipped, and is what
     * updateResultIntent stores; BleReaderHandler keeps a separate list with the same name.
     */
    private ArrayList<Measurement> measurements = new ArrayList<Measurement>();

    /**
     * Collects the attributes read by the BLE reader and turns them into measurements.
     */
    static class BleReaderHandler extends Handler {

        /**
         * Set only by the battery level branch of AttributeReadTask; stays null when the device
         * reports none.
         */
        OpenHealthServiceLibReader.PowerMgmtData powerMgmtData;
        /**
         * Set by the date-time attribute; when present, a device time check dialog is shown before
         * the power management dialog.
         */
        Calendar deviceTime;
        // local device data
        private String address;
        /**
         * These identity fields are filled as attributes arrive and feed buildDeviceInfo.
         */
        private String systemId;
        private String serialNumber;
        private String manufacturer;
        private String modelNumber;
        /**
         * Written on the worker thread and read on the handler's thread after shutdownWorkerPool
         * has waited for the worker.
         */
        ArrayList<Measurement> measurements = new ArrayList<Measurement>();
        /**
         * Built once by buildDeviceInfo and reused for every later measurement.
         */
        com.draratro.nfc.NfcDevice nfcDevice = null;
        /**
         * A single worker keeps attributes in arrival order and keeps the shared fields from being
         * written by two threads at once.
         */
        private final ExecutorService executor;
        private final NFCAwareActivity activity;


        public BleReaderHandler(NFCAwareActivity activity, String hwaddress) {
            this.activity = activity;
            this.address = hwaddress;
            // The executor is created per handler, so each reader run gets its own worker.
            executor = Executors.newSingleThreadExecutor();

        }

        @Override
        public void handleMessage(Message msg) {
            LOG.debug("Message in NfcAwareActivity: {}", msg);
            switch (msg.what) {
                // Codes 3 and 11 are only logged.
                case 3:
                    LOG.debug("Connection to device established");
                    break;
                case 11:
                    LOG.debug("Device read");
                    break;
                case 12:
                    LOG.debug("Attribute read");
                    // Parsing is moved off the handler's thread; each attribute becomes one task
                    // on the single worker.
                    executor.execute(new AttributeReadTask((BaseAttribute) msg.obj));
                    break;
                case 15:
                    LOG.error("RACP Attribute error");
                    break;
                case 4: {
                    LOG.info("Gatt Disconnected w/ status: {}", msg.arg1);
                    BluetoothDevice deviceData = (BluetoothDevice) msg.obj;
                    // Disconnects are only logged; a warning is added when status is 0x16 and the
                    // device name contains the given text.
                    if (msg.arg1 == 0x16 && deviceData != null && deviceData.getName() != null
                            && deviceData.getName().contains("KIT iCON")) {
                        LOG.warn("Unexpected disconnect from iCON :/");
                    }
                    break;
                }
                case 10:
                    LOG.debug("Got an unstable characteristic from wahoo");
                    break;
                // Code 17 ends the run: shutdownWorkerPool blocks this thread until every queued
                // attribute task has finished, so the measurements, power data and device time
                // read below are complete.
                case 17: {

                    LOG.info("Reader finished");

                    // done with BLE activity - clean up thread, awaiting termination of all tasks before continuing
                    shutdownWorkerPool();

                    LOG.debug("Received Msmts: {}", measurements);
                    LOG.debug("Power mgmt data: {}", powerMgmtData);
                    LOG.debug("Device time: {}", deviceTime);

                    FragmentManager fm = activity.getFragmentManager();

                    // The msg.obj text, or null, goes to PowerMgmtDialogRunnable along with the
                    // fragment manager.
                    Runnable dialog = new PowerMgmtDialogRunnable(this, msg
                                    .obj != null ? msg.obj.toString() : null,
                            fm);

                    BleDeviceTimeValidationFragment dateDiffDlg = null;
                    // With a known device time the time validation dialog comes first and runs the
                    // power dialog on dismissal; without one the power dialog runs at once.
                    if (deviceTime != null) {
                        dateDiffDlg = BleDeviceTimeValidationFragment.newInstance(Iso8601Utils.getInstance().formatDate(deviceTime.getTime()));
                    }

                    if (dateDiffDlg != null) {
                        dateDiffDlg.setDismissCallback(dialog);
                        dateDiffDlg.show(fm, "at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment");
                    } else {
                        dialog.run();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Sorts by timestamp if asked, then processes all measurements or only the latest ones
         * depending on the multi-measurement setting; nfcBusy is cleared in every case, including
         * when nothing arrived.
         */
        final class ReaderFinishedTask implements Runnable {
            private final boolean sort;

            ReaderFinishedTask(boolean sort) {
                this.sort = sort;
            }

            @Override
            public void run() {
                // A null or empty list is only logged; processMeasurements is not called.
                if (measurements != null && !measurements.isEmpty()) {
                    if (sort) {
                        Collections.sort(measurements, Measurement.getTimestampComparator());
                    }

                    if (ApplicationConfigPreferences.isNfcMultiMeasurement()) {
                        LOG.debug("Processing all msmts");
                        activity.processMeasurements(measurements);
                    } else {
                        LOG.debug("Processing only latest msmts");
                        activity.processMeasurements(Measurement.getLatest(measurements));
                    }
                } else {
                    LOG.info("No msmts received despite status finished successfully");
                }
                activity.nfcBusy = false;
            }
        }

        /**
         * Dispatches one attribute by its UUID into a measurement or into the handler's shared
         * fields.
         */
        private final class AttributeReadTask implements Runnable {

            private final BaseAttribute attribute;

            @Override
            public void run() {
                final UUID attributeUuid = attribute.getUUID();
                if (C_00002a18_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Received glucose reading");
                    final C_00002a18_0000_1000_8000_00805f9b34fb ms = (C_00002a18_0000_1000_8000_00805f9b34fb) attribute;
                    // buildDeviceInfo caches its result on first use, so identity attributes read
                    // after the first measurement are ignored. Example: if the first glucose
                    // record arrives before the serial number, the device id stays the address.
                    Measurement msmt = MdcDevSpecProfileGlucose.createFrom2a18(buildDeviceInfo
                            (), ms);
                    // The device address and the record's sequence number travel with the
                    // measurement as meta values.
                    msmt.putMeta("at.ac.valvorix.commons.measurement.Measurement.META_DEVICE_ADDRESS", address);
                    msmt.putMeta("at.ac.valvorix.commons.measurement.Measurement.META_SEQUENCE_NUMBER", ms.getSequenceNumber());
                    measurements.add(msmt);
                } else if (C_00002a23_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got system ID");
                    systemId = ((C_00002a23_0000_1000_8000_00805f9b34fb) attribute).getValue();
                } else if (C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Serial number");
                    serialNumber = ((C_00002a25_0000_1000_8000_00805f9b34fb) attribute).getValue();
                } else if (C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got manufacturer");
                    manufacturer = ((C_00002a29_0000_1000_8000_00805f9b34fb) attribute).getValue();
                } else if (C_00002a24_0000_1000_8000_00805f9b34fb.UUID.equals(attribute.getUUID())) {
                    modelNumber = ((C_00002a24_0000_1000_8000_00805f9b34fb) attribute).getValue();
                    LOG.debug("Got model: " + modelNumber);
                } else if (C_00002b01_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got Wahoo weight");
                    measurements.add(MdcDevSpecProfileScale.createFrom2b01(buildDeviceInfo(), (C_00002b01_0000_1000_8000_00805f9b34fb) attribute));

                } else if (C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got battery level");
                    // Only a battery level is known here, so the first argument of
                    // PowerMgmtData.create is null.
                    powerMgmtData = OpenHealthServiceLibReader.PowerMgmtData.create(null,
                            ((NumberAttribute) attribute).getValue().intValue());
                } else if (C_00002a35_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got blood pressure");

                    measurements.add(MdcDevSpecProfileBp.createFrom2a35(buildDeviceInfo(), (C_00002a35_0000_1000_8000_00805f9b34fb) attribute));
                } else if (C_00002a9d_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    LOG.debug("Got X73 weight");
                    measurements.add(MdcDevSpecProfileScale.createFrom2a9d(buildDeviceInfo(), (C_00002a9d_0000_1000_8000_00805f9b34fb) attribute));
                } else if (C_0000fed1_494c_4f47_4943_544543480000.UUID.equals(attributeUuid)) {
                    LOG.debug("Got a Beurer AS80 activity history entry");
                    measurements.add(MdcDevSpecProfileVndAitStepcounter.createFromFed1(buildDeviceInfo(), (C_0000fed1_494c_4f47_4943_544543480000) attribute));
                } else if (C_00002a2b_0000_1000_8000_00805f9b34fb.UUID.equals(attributeUuid)) {
                    // The device clock value later shown by the time validation dialog.
                    deviceTime = ((C_00002a2b_0000_1000_8000_00805f9b34fb) attribute).getValue();
                } else {
                    // Unknown attributes are logged and otherwise dropped.
                    LOG.warn("Unknown attribute read by BLE reader: " + attributeUuid);
                }
            }

            private AttributeReadTask(BaseAttribute attribute) {
                // Logged when the task is created, i.e. on the handler's thread, before parsing
                // starts.
                LOG.info("Got from reader: {}", attribute);
                this.attribute = attribute;
            }
        }

        /**
         * Device id prefers systemId@serial, then systemId, then serial, then the address; e.g.
         * systemId "A1" and serial "S9" give "A1@S9". The model is manufacturer plus model number,
         * either alone, or the address.
         */
        private com.draratro.nfc.NfcDevice buildDeviceInfo() {
            if (nfcDevice == null) {
                String deviceId = null;
                if (systemId != null) {
                    deviceId = systemId + (serialNumber != null ? "@" + serialNumber : "");
                } else if (serialNumber != null) {
                    deviceId = serialNumber;
                } else {
                    deviceId = address;
                }
                String deviceModel = null;
                if (manufacturer != null) {
                    deviceModel = manufacturer + (modelNumber != null ? " " + modelNumber  : "");
                } else if (modelNumber != null) {
                    deviceModel = modelNumber;
                } else {
                    deviceModel = address;
                }

            nfcDevice = X73DeviceInfo.create(deviceId, deviceModel);
            }
            return nfcDevice;
        }

        /**
         * Intiate the shutdown of the worker pool used for processing the individual attributes.
         * <p>
         * Wait for 60 seconds until all (incl. pending, not yet assigned and executing tasks)
         * finish and have updated the shared state.
         * <p>
         * If that isn't the case, cancel and stop the execution of all tasks.
         */
        void shutdownWorkerPool() {
            LOG.debug("Will shutdown worker pool: " + executor);
            if (executor != null) {
                // After shutdown the executor rejects new tasks, so all attribute messages must
                // arrive before the finished message.
                executor.shutdown();
                LOG.debug("Worker pool shutdown initiated");
                try {
                    // Waits up to 60 seconds, and after shutdownNow up to another 60, so this call
                    // can block for two minutes.
                    if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        LOG.warn("Worker pool didn't process/shut down within 60s - will " +
                                "cancel executing and shut down");
                        executor.shutdownNow();
                        if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                            LOG.error("Worker pool didn't terminate");
                        }
                    } else {
                        LOG.debug("Worker pool is terminated");
                    }
                } catch (InterruptedException ie) {
                    // (Re-)Cancel if current thread also interrupted
                    executor.shutdownNow();
                    // Preserve interrupt status
                    Thread.currentThread().interrupt();
                }
            } else {
                LOG.warn("No worker to shutdown");
            }
        }


    }

    /**
     * Helper to encapsulate Touch blocking functionality
     */
    protected static class TouchBlocker {

        /**
         * Built once and shared by every blockTouch call.
         */
        private static final WindowManager.LayoutParams layoutParams = createTouchBlockParams();

        /**
         * A null root is ignored; otherwise a touch-consuming LinearLayout covers the content and
         * is removed after the timeout by a task posted on a Handler bound to the calling thread's
         * looper.
         */
        public static void blockTouch(ViewGroup root, long timeout) {
            if (root != null) {
                LOG.debug("Blocking touch for " + timeout);
                // add a view that consumes touch events
                LinearLayout blockingView = new LinearLayout(root.getContext());
                blockingView.setOnTouchListener(new ConsumeTouchListener());
                // add the blocker to the root view
                root.addView(blockingView, layoutParams);
                // unblock after a delay
                new Handler().postDelayed(new RemoveViewTask(root, blockingView), timeout);
            }
        }

        /**
         * Translucent and filling the parent both ways, so the blocker covers the whole content
         * without hiding it.
         */
        private static WindowManager.LayoutParams createTouchBlockParams() {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.format = PixelFormat.TRANSLUCENT;

            params.height = WindowManager.LayoutParams.FILL_PARENT;
            params.width = WindowManager.LayoutParams.FILL_PARENT;

            params.gravity = 56;
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            return params;
        }
    }

    /**
     * Both buttons may be null when the layout lacks them; focusability is switched as well so the
     * keyboard cannot reach a disabled button.
     */
    protected void setButtonsEnabled(boolean enabled) {
        if (pocDateButton != null) {
            pocDateButton.setEnabled(enabled);
            pocDateButton.setFocusable(enabled);
        }
        if (pocTimeButton != null) {
            pocTimeButton.setEnabled(enabled);
            pocTimeButton.setFocusable(enabled);

        }
    }


    /**
     * Set the date and time widgets from a timestamp.
     *
     * @param ts An RFC 3339 timestamp.
     */
    protected void setPocDateTime(String ts) {
        // Requires initPocDateTime to have created pocDateTime.
        pocDateTime.setTimestamp(ts);
    }


    protected void addMeasurements(Collection<Measurement> msmts) {
        // Null is rejected before the result intent is touched.
        if (msmts == null) {
            LOG.warn("Can't add null to measurements to queue");
            return;
        } else {
            LOG.debug("Adding " + msmts.size() + " measurements to resultList");
            for (Measurement m : msmts) {
                // Duplicates are detected by equals against the list; e.g. adding {a, b} when a is
                // present adds only b, then the result intent is rebuilt.
                if (!measurements.contains(m)) { //add only new measurements
                    measurements.add(m);
                }
            }
        }
        updateResultIntent();
    }

    /**
     * Enable auto commit for the given button.
     */
    public void enableAutoCommit(Button button) {
        LOG.debug("Enabling autoCommit for: " + button);
        // if there is already a task cancel it...
        if (autoCommitTask != null) {
            LOG.debug("Cancelling a current auto commit first before starting the new one");
            // The previous task is cancelled so two automatic clicks can never be pending.
            autoCommitTask.cancel(true);
        }
        autoCommitTask = guiUtil.startAutoCommit(button);
    }

    /**
     * Add a validator which is run when validating the ranges.
     *
     * @param validator The validator to add; <code>null</code> is ignored.
     */
    protected void addValidator(Validator validator) {
        // The same validator added twice runs twice.
        if (validator != null) {
            validators.add(validator);
        }
    }

    /**
     * Load the measurement referenced by the intent and add a reference to it to the current measurement.
     *
     * @param intent The intent as launched originally.
     * @return The referenced measurement, if one has been retrieved.
     */
    public Measurement loadReferencedMeasurement(Intent intent) {
        Measurement ref = null;
        // Only intents with the measurement id extra are considered; otherwise null is returned
        // and the measurement is unchanged.
        if (intent.hasExtra("at.ac.valvorix.pocdroid.nfc2.msmt_id")) {
            int msmtId = intent.getIntExtra("at.ac.valvorix.pocdroid.nfc2.msmt_id", -1);
            LOG.debug("The activity has been started referencing a msmt: " + msmtId);
            try {
                ref = MeasurementLoader.getMeasurementById(msmtId);
                // The current measurement gets a dimensionless reference observation holding the
                // referenced measurement's UUID; measurement must be set before this call.
                measurement.updCreaDelObservation(MeasurementHelper.REFERENCE, ref.getMsmtUuid(),
                        SyncContract.SourceType.GENERATED, Dimension.MDC_DIM_DIMLESS.toString());
            } catch (Resources.NotFoundException e) {
                // A missing reference is logged and null is returned; the current measurement
                // stays unchanged.
                LOG.error("Reference msmt not found in persistence store: " + e);
            }
        }
        return ref;
    }

    public void showProgressDialog(int titleId) {
        // Creates a new dialog each call; max is 0 until updateProgress sets it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(titleId);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(0);
        progressDialog.show();
    }

    /**
     * Start the reader for the given device once Bluetooth is enabled.
     *
     * @param hwAddress The Bluetooth address of the device - required.
     */
    protected void startLegacyReader(String hwAddress) {
        // No failure runnable is passed, so declining Bluetooth runs nothing extra.
        checkBluetoothThen(new OpenHealthReaderRunnable(this,  this, hwAddress),
                null);
    }

    /**
     * Start the FeliCa reader for the given device once Bluetooth is enabled.
     *
     * @param hwAddress The Bluetooth address of the device - required.
     */
    protected void startFeliCaReader(String hwAddress) {
        // Same Bluetooth gate as the legacy reader, with a different runnable.
        checkBluetoothThen(new LibReaderRunnable(this, this, hwAddress),
                null);
    }

    /**
     * Set up a BLE reader for the device - reading only new values if a last known sequence
     * number exists - and start it once the required permission is granted.
     *
     * @param hwAddress The MAC address of the BLE (or NFC) device used to extract measurements.
     */
    protected void startBleReader(String hwAddress, Bundle execArgs) {

        AsyncTaskBleReader reader = new AsyncTaskBleReader(this);

        Bundle args = new Bundle();
        if (execArgs != null && !execArgs.isEmpty()) {
            // Caller arguments are copied first, so the sequence and read mode hints below
            // override any same keys from them.
            args.putAll(execArgs);
        }
        try {
            // With a stored sequence the reader asks for new values after it; an empty MAC or no
            // stored row throws and switches to reading all values.
            args.putShort("HINT_LAST_KNOWN_SEQUENCE", getLastKnownSequence(hwAddress));
            args.putString("HINT_READ_MODE", S_00001808_0000_1000_8000_00805f9b34fb.READMODE.NEW_VALUES.toString());
        } catch (Resources.NotFoundException nfe) {
            LOG.debug("Defaulting to all values, since no last sequence found for " + hwAddress);
            args.putString("HINT_READ_MODE", S_00001808_0000_1000_8000_00805f9b34fb.READMODE.ALL_VALUES.toString());
        }
        reader.setReaderHints(args);
        // The handler is built with the MAC so its measurements carry the device address.
        reader.addListener(new BleReaderHandler(this, hwAddress));
        // Throws unless the reader is PENDING; a freshly created AsyncTaskBleReader always is.
        setActiveReader(reader);
        LOG.info(String.format(Locale.US, "Starting BLE reader for %s with hints: %s",
                hwAddress, args));
        // The MacAddress, not the reader, is passed; the reader itself is found again through
        // activeReader once the permission result arrives.
        executeBleReader((MacAddress) MacAddress.fromAddress(hwAddress));
    }


    private short getLastKnownSequence(String macAddress) throws Resources.NotFoundException {
        // A null or empty address throws at once without querying the provider.
        if (TextUtils.isEmpty(macAddress)) {
            throw new Resources.NotFoundException("No last known sequence found undefined MAC (NULL)");
        }
        short lastSequence = 0;
        Cursor resolverCursor = null;
        try {
            // The MAC is appended as a path segment of the last-known URI, and only the
            // SEQUENCE_NUMBER column is requested; the first row's value is returned as a short.
            resolverCursor = getContentResolver().query(
                    LastKnownContract.LastKnownColumns.LAST_KNOWN_URI.buildUpon().appendPath
                            (macAddress).build(), new String[]{"SEQUENCE_NUMBER"}, null, null, null);
            if (resolverCursor.moveToNext()) {
                lastSequence = resolverCursor.getShort(0);
            } else {
                LOG.info("No last known Id for mac: " + macAddress);
                // No row means no known sequence, reported as NotFoundException so startBleReader
                // falls back to reading all values.
                throw new Resources.NotFoundException("No last known sequence found for: " + macAddress);
            }
        } catch (Resources.NotFoundException nfe) {
            throw nfe;
        } finally {
            // The cursor is closed on every path, including the throwing ones.
            if (resolverCursor != null) {
                resolverCursor.close();
            }
        }
        return lastSequence;
    }

    protected void setEditorActionListener(TextView v, Button buttonToClick) {
        // Wraps the single view in an array so both methods share one implementation.
        setEditorActionListeners(new TextView[]{v}, buttonToClick);
    }

    protected void setEditorActionListeners(TextView[] views, Button buttonToClick) {
        if (views != null && views.length > 0 && buttonToClick != null) {
            // One listener is shared by all views; nothing happens unless there is at least one
            // view and a button.
            final ImeDoneClickListener l = new ImeDoneClickListener(buttonToClick);
            for (TextView v : views) {
                v.setOnEditorActionListener(l);
            }
        }
    }

    /**
     * Conditionally set touch listeners on all passed views.
     *
     * @param views The views or <code>null</code>.
     */
    protected void setTouchListeners(View[] views) {
        if (views != null && views.length > 0) {
            for (View v : views) {
                // All views share the same touchListener instance.
                v.setOnTouchListener(touchListener);
            }
        }
    }

    /**
     * Request the coarse location permission if it is not granted yet; once granted,
     * the pending reader is started.
     *
     * @param reader The reader to execute.
     */
    protected void executeBleReader(Describable.Labeled reader) {
        LOG.debug("onBleReaderExecute: {}", reader);
        bleReader = reader;
        // Check if we have COARSE location permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both request branches ask for the same permission with code 101; the rationale check
        // only changes the log line.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LOG.warn("ACCESS_COARSE_LOCATION NOT GRANTED - will ask user");
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The user denied the request previously
                LOG.warn("Requesting location (coarse) permission AFTER user DECLINED it previously");

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        101);

            } else {

                // Location permission has not been granted yet. Request it directly.
                LOG.debug("Requesting location (coarse)");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        101);

            }
        } else { //so we are already granted, but want to follow the default flow
            LOG.info("ACCESS_COARSE_LOCATION is granted");
            // When already granted, the permission callback is called directly with a granted
            // result (0 is PERMISSION_GRANTED), so both cases continue through the same code.
            onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { 0 });
        }
    }

    /**
     * Check if Bluetooth is available, and run the passed runnable if it is.
     *
     * @param btEnabled The code to run when bt is turned on.
     * @param btFailed  A runnable to execute when BT is not turned on.
     */
    private void checkBluetoothThen(final Runnable btEnabled, final Runnable btFailed) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter only an error is logged; neither runnable runs.
        if (btAdapter == null) {
            LOG.error("Device has no BT");
        } else {
            //show message if Bluetooth isn't enabled
            if (!btAdapter.isEnabled()) {
                LOG.warn("Bt not enabled - showing DLG");
                final BluetoothStateReceiver btEnabledReceiver;
                // The receiver is built with the runnable to run once Bluetooth comes on and is
                // handed to the dialog's OK listener.
                btEnabledReceiver = new BluetoothStateReceiver
                        (this, btEnabled);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.bluetooth)
                        .setMessage(R.string.ble_bt_enable_hint_dlg_msg)
                        .setTitle(R.string.ble_bt_enable_hint_dlg_title)
                        .setPositiveButton(android.R.string.ok, new EnableBluetoothListener(this,
                                btEnabledReceiver, btAdapter, btFailed))
                        .setOnCancelListener(new BluetoothCancelListener(this, btFailed));
                // runOnUiThread allows this method to be called from a non-UI thread, since the
                // dialog must be shown on the UI thread.
                runOnUiThread(new ShowDialogRunnable(this,
                        builder));
            } else {
                LOG.info("Bt is enabled");
                // When Bluetooth is already on, the runnable runs at once on the calling thread.
                btEnabled.run();
            }
        }
    }


    /**
     * Receives the results of the Seldevo reader.
     */
    @SuppressLint("ParcelCreator")
    static class SeldevoResultReceiver extends ResultReceiver {

        private final NFCAwareActivity activity;

        public SeldevoResultReceiver(NFCAwareActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LOG.debug("Result received: " + resultCode);
            // Code 2 is the error path (toast, error sound, nfcBusy cleared), 5 starts processing
            // feedback, 4 means unsupported, 3 delivers measurements and 1 is only logged.
            switch (resultCode) {
                case 2:
                    Toast.makeText(activity, activity.getString(R.string.felica_error), Toast.LENGTH_SHORT).show();
                    LOG.debug("Received error");
                    activity.errorPlayer.start();
                    activity.nfcBusy = false;
                    break;
                case 5:
                    activity.successPlayer.start();
                    activity.showProcessingWithText(R.string.processing_msmts_title,
                            R.string.processing_msmts_text);
                    break;
                case 4:
                    activity.showNotSupportedToast();
                    LOG.debug("Received result from not supported device");
                    activity.nfcBusy = false;
                    break;
                case 3:
                    ArrayList<Measurement> msmts = resultData.getParcelableArrayList("at.ac.valvorix.commons.seldevo.EXTRA_RESULT_MEASUREMENT");

                    // Measurements are sorted by timestamp before the latest ones are picked or
                    // all are processed.
                    Collections.sort(msmts, Measurement.getTimestampComparator());

                    LOG.debug("Received Msmts: " + msmts);
                    if (ApplicationConfigPreferences.isNfcMultiMeasurement()) {
                        LOG.debug("Processing all msmts");
                        activity.processMeasurements(msmts);
                    } else {
                        LOG.debug("Processing only latest msmts");
                        activity.processMeasurements(Measurement.getLatest(msmts));

                    }
                    // nfcBusy is cleared as soon as processing is started, not when pre-processing
                    // finishes.
                    activity.nfcBusy = false;
                    break;
                case 1:
                    LOG.debug("Received running");
                    break;
                default:
                    LOG.error("Unknown result code from SeldevoReader: " + resultCode);
                    break;
            }
        }
    }

    /**
     * Receives the results of the FeliCa reader.
     */
    @SuppressLint("ParcelCreator")
    private static class FeliCaResultReceiver extends ResultReceiver {

        private final NFCAwareActivity activity;

        public FeliCaResultReceiver(NFCAwareActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LOG.debug("Result received: " + resultCode);
            // Same codes as the Seldevo receiver, but the success feedback adds a toast in
            // debuggable builds and the measurements come from the FeliCa extra key.
            switch (resultCode) {
                case 2:
                    Toast.makeText(activity, activity.getString(R.string.felica_error), Toast.LENGTH_SHORT).show();
                    LOG.debug("Received error");
                    activity.errorPlayer.start();
                    activity.nfcBusy = false;
                    break;
                case 5:
                    LOG.debug("========================================\n" +
                            "****************************************\n" +
                            "****** Reader is processing already ****\n" +
                            "****************************************\n" +
                            "========================================\n");
                    activity.successPlayer.start();
                    if (BuildInfo.debuggable) {
                        Toast.makeText(activity, activity.getString(R.string.felica_success), Toast.LENGTH_SHORT).show();
                    }
                    activity.showProcessingWithText(R.string.processing_msmts_title,
                            R.string.processing_msmts_text);
                    break;
                case 4:
                    activity.showNotSupportedToast();
                    LOG.debug("Received result from not supported device");
                    activity.nfcBusy = false;
                    break;
                case 3:
                    ArrayList<Measurement> msmts = resultData.getParcelableArrayList("at.ac.valvorix.commons.nfc.felica.EXTRA_RESULT_MEASUREMENT");

                    Collections.sort(msmts, Measurement.getTimestampComparator());

                    LOG.info("Received Msmts: " + msmts);
                    if (ApplicationConfigPreferences.isNfcMultiMeasurement()) {
                        LOG.debug("Processing all msmts");
                        activity.processMeasurements(msmts);
                    } else {
                        LOG.debug("Processing only latest msmts");
                        activity.processMeasurements(Measurement.getLatest(msmts));

                    }
                    // As with the Seldevo receiver, the flag is cleared once pre-processing
                    // starts.
                    activity.nfcBusy = false;
                    break;
                case 1:
                    LOG.debug("Received running");
                    break;
                default:
                    LOG.error("Unknown result code from FeliCaReader: " + resultCode);
                    break;
            }
        }
    }

    /**
     * Receives the results of the legacy KIT device reader.
     *
     * OOB records found on the tag are collected and, once the reader has finished,
     * readers for them are started unless another reader is still running.
     *
     */
    @SuppressLint("ParcelCreator")
    static class LegacyKitResultReceiver extends ResultReceiver {
        /**
         * A Stack, so the most recently received OOB record is started first; records A then B
         * start B first.
         */
        final NFCAwareActivity activity;
        private final Stack<MimeTypeRecord> oobRecords = new Stack<MimeTypeRecord>();

        public LegacyKitResultReceiver(NFCAwareActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LOG.debug("Result received: " + resultCode);
            switch (resultCode) {
                // Unlike the FeliCa and Seldevo receivers, these measurements are neither sorted
                // nor reduced to the latest ones.
                case 4: {
                    LOG.debug("Legacy KIT device reader detected msmts");
                    ArrayList<Measurement> msmts = resultData.getParcelableArrayList("at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_RESULT_MEASUREMENT");
                    LOG.debug("Received Msmts: " + msmts);
                    if (msmts != null) {
                        activity.processMeasurements(msmts);
                    } else {
                        LOG.warn("Legacy KIT reader detected a measurement record, but didn't provide it");
                    }
                    break;
                }
                case 5:
                    activity.successPlayer.start();
                    activity.showProcessingWithText(R.string.processing_msmts_title,
                            R.string.processing_msmts_text);
                    break;
                case 3: {
                    LOG.debug("Legacy KIT device reader detected login record");
                    Credentials credential = resultData.getParcelable("at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_RESULT_LOGIN");
                    if (credential != null) {
                        // Login records take the credentials path instead of measurement
                        // processing.
                        activity.onLoginEvent(credential);
                    } else {
                        LOG.warn("Legacy KIT reader detected a login record, but didn't provide it");
                    }
                    break;
                }
                case 1:
                    LOG.debug("Legacy KIT device reader is running");
                    break;
                case 7:
                    LOG.debug("OOB (BLE or classic) record");

                    // store the OOB record until the reader has finished
                    oobRecords.push((MimeTypeRecord) resultData.getParcelable("at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_MIME_TYPE_RECORD"));


                    break;
                case 6:
                    LOG.warn("No suitable record found");
                    // No usable record: the tag is released and the processing dialog hidden.
                    activity.nfcBusy = false;
                    activity.showProcessingDialog(false);
                    break;
                case 2: {
                    LOG.debug("Legacy KIT device reader has finished");
                    // The processing dialog is hidden before any OOB reader starts.
                    activity.showProcessingDialog(false);

                    boolean resetProcessingFlag = true;

                    // Any stored record keeps nfcBusy set. Records are started only while
                    // activeReader is null or FINISHED; the loop stops at the first running
                    // reader, and records still stored wait for a later finished result of this
                    // receiver.
                    while (!oobRecords.isEmpty()) {
                        LOG.info("Found some oob's in latest readout - keeping nfc processing true");
                        resetProcessingFlag = false;
                        boolean startAllowed = true;
                        if (activity.activeReader != null) {
                            LOG.debug("Status of existing reader: " + activity.activeReader.getStatus());
                            if (activity.activeReader.getStatus() != AsyncTask.Status.FINISHED) {
                                LOG.warn("Another reader is currently running");
                                startAllowed = false;
                            }
                        }
                        if (startAllowed) {
                            LOG.info("Starting OOB Reader");
                            MimeTypeRecord oobRecord = oobRecords.pop();
                            // Each popped record goes through the Bluetooth gate, with
                            // BtDeclinedRunnable run when the user declines.
                            activity.checkBluetoothThen(new OobRecordRunnable(this, oobRecord),
                                    new BtDeclinedRunnable(this));
                        } else {
                            break;
                        }
                    }
                    // nfcBusy is cleared only when no OOB records were present.
                    if (resetProcessingFlag) {
                        LOG.debug("No oobs to operate on - finish as usual");
                        activity.nfcBusy = false;
                    }
                    break;
                }
                default:
                    LOG.warn("Unknown result code from Legacy KIT device reader: " + resultCode);
                    break;
            }
        }

        /**
         * Convert an OOB Ble record into reader hints.
         *
         * @param oobBleRecord The OOB BLE record extracted from the NFC tag.
         * @return a Bundle with the reader hints.
         */
        final Bundle buildReaderHints(OobBle oobBleRecord) {
            // Builds hints only from the record's local name; a null or empty name gives an empty
            // bundle.
            LOG.debug("Getting reader hints based on the OOB Ble record");
            Bundle args = new Bundle();

            String localName = oobBleRecord.getLocalName();
            LOG.debug("local device name specified in OOB: {}", localName);
            if (!TextUtils.isEmpty(localName)) {
                args.putString("at.ac.valvorix.blereader.ble.HINT_DEVICE_NAME", localName);
                // if the device name indicates an icon, don't autoconnect and remove the bond
                if (localName.toLowerCase(Locale.US).contains("icon")) {
                    args.putBoolean("at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false);
                    args.putBoolean("at.ac.valvorix.blereader.ble.HINT_BOND_REMOVE", true);
                    args.putBoolean("at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", false);
                }
            }
            return args;
        }
    }
}

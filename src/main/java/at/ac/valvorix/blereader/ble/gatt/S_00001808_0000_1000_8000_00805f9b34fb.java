/*
 * Runs one glucose-meter read session over BLE GATT and collects its records. proxy queues reads
 * of battery level, system ID, serial, manufacturer and current time, an optional clock write,
 * notification enables for the measurement, context and record access control point (RACP)
 * characteristics, and one RACP command built from the hints, so setHints must come first. GATT
 * callbacks wrap events in runnables offered to the reader's runnableQueue, whose run methods
 * parse values into mGlucoseReadings and notify listeners. An RACP response, optionally followed
 * by a delete-all wipe, ends the session by disabling notifications and queueing a disconnect. A
 * cancellable progress dialog lets the user abort.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import app.ids.StringIds;
import app.codec.HexUtil;
import at.ac.valvorix.blereader.ble.ErrorDlg;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattCallbackProxy;
import at.ac.valvorix.blereader.ble.AsyncTaskBleReader.GattOperationCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for the Glucose service.
 * <pre>
 * 1. Read battery level, system ID, serial number, manufacturer and current time
 *     (and set the current time if HINT_SET_TIME is given)
 * 2. Enable notification for <i>Glucose Measurement</i> 
 * 3. Enable notification for <i>Glucose Measurement Context</i> 
 * 4. Enable indication for <i>Record Access Control Point</i>
 * 5. Write <i>Record Access Control Point</i> - 0x01 0x01 (REPORT_STORED_RECORDS-ALL)
 *     [alternatively if HINT READ_MODE is set to NEW_VALUES, it will be
 *      [0x01 0x03 0x01][sequenceNumber+1]
 * </pre>
 */
public class S_00001808_0000_1000_8000_00805f9b34fb implements GattCallbackProxy {
    
    /**
     * Selects which RACP command getReadModeBytes builds. The VALUE/VALUES modes ask the meter for
     * records, and the COUNT modes ask only for how many records match. The two TIMESTAMP modes
     * filter by a time one second after HINT_LAST_KNOWN_ISOTIME instead of by sequence number.
     */
    public static enum READMODE { 
        NEW_VALUES, 
        NEW_VALUES_TIMESTAMP, // Determine records w/ a timestamp newer than last persisted
        ALL_VALUES, 
        FIRST_VALUE, 
        LAST_VALUE, 
        NEW_COUNT, 
        NEW_COUNT_TIMESTAMP, // Determine # of records w/ a timestamp newer than last persisted
        ALL_COUNT, 
        LAST_COUNT 
    };
    
    /**
     * RACP request with opcode 0x02 (delete stored records) and operator 0x01 (all). It is written
     * only after a successful read, and only when HINT_WIPE_AFTER_READ is set.
     */
    private static final byte[] CMD_DELETE_ALL_RECORDS =  { 0x02, 0x01 };
    
    
    /**
     * RACP abort request (opcode 0x03, null operator), queued by sendAbortRacp when the progress
     * dialog is cancelled.
     */
    private static final byte[] CMD_ABORT_RACP = { 0x03, 0x00 };
    
    /**
     * The start of a response-code indication to a delete request: response opcode, null operator,
     * request opcode, success response value.
     */
    private static final byte[] SUCCESSFUL_WIPE = { 0x06,  0x00, 0x02, 0x01 };
    public static final String READABLE = "Glucose";
    /**
     * Held weakly so the reader does not keep the Activity alive; showProgressDialog checks it
     * before showing anything.
     */
    private final WeakReference<Activity> mActivity;
    /**
     * Service UUID used for every notification enable and disable and for every RACP write this
     * reader queues.
     */
    public static final UUID UUID = java.util.UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    
    /**
     * Holds both parsed glucose readings and RACP Count values, in arrival order. getResult hands
     * out this same list, and getFromResult skips the Count entries when searching by sequence
     * number.
     */
    private final List<BaseAttribute> mGlucoseReadings = new ArrayList<>();
    /**
     * Owns the GATT operation queue (add*Operation, processNextOperation, retryCurrentOperation).
     * It also gives access to the reader used for listener notifications, error dialogs and
     * runnableQueue.
     */
    private final GattOperationCallback mParent;
    
    /**
     * Bundle keys read by setHints. HINT_SET_TIME is read there by its literal name, since it has
     * no constant.
     */
    public static final String HINT_READ_MODE = "HINT_READ_MODE";
    public static final String HINT_WIPE_AFTER_READ = "HINT_WIPE_AFTER_READ";
    /**
     * Holds a short. NEW_VALUES and NEW_COUNT ask for records starting at this value plus one.
     */
    public static final String HINT_LAST_KNOWN_SEQUENCE = "HINT_LAST_KNOWN_SEQUENCE";
    /**
     * RFC 3339 text, parsed with Time.parse3339 by the two TIMESTAMP read modes.
     */
    public static final String HINT_LAST_KNOWN_ISOTIME = "HINT_LAST_KNOWN_ISOTIME";
    
    /**
     * When true, the system ID characteristic is decoded with the process(characteristic, true)
     * overload instead of the one-argument form.
     */
    public static final String HINT_ASCII_SYSTEM_ID = "HINT_ASCII_SYSTEM_ID";
    
    private static final Logger LOG = LoggerFactory.getLogger(S_00001808_0000_1000_8000_00805f9b34fb.class);
    private static final int SET_TIME_ADJUST_REASON = 2;
    
    /**
     * Set from the HINT_SET_TIME key. When true, proxy queues a write of the phone's current time
     * to the current time characteristic.
     */
    private boolean mHintSetTime;
    /**
     * Used when setHints is never called or is given null. A non-null Bundle without a valid
     * HINT_READ_MODE yields NEW_VALUES instead, through getReadModeFromHints.
     */
    private READMODE mReadMode = READMODE.ALL_VALUES;
    
    private boolean mHintWipeAfterRead;
    /**
     * RACP response of the read, kept while the wipe runs so the session can be finished with it
     * once the delete is confirmed.
     */
    private C_00002a52_0000_1000_8000_00805f9b34fb mRacpBeforeWipe;
    private boolean mHintAsciiSystemId = false;
    /**
     * Last dialog created by showProgressDialog(true); showProgressDialog(false) dismisses this
     * instance.
     */
    private GlucoProgressDlg mGlucoProgressDialog;
    
    /**
     * Stays null until setHints sees HINT_LAST_KNOWN_SEQUENCE. Once set, a later Bundle without
     * that key leaves it unchanged.
     */
    private Short mHintLastKnownSequence = null;
    private String mHintLastKnownIsoTime = null;
    
    /**
     * Cancellable progress dialog shown while a read runs. It reaches its reader through a weak
     * reference, so cancelling can abort the running RACP procedure without keeping the reader
     * alive.
     */
    public static final class GlucoProgressDlg extends DialogFragment {
        
        /**
         * Set only by newInstance. An instance created any other way has no reader: it shows the
         * default message and sends no abort on cancel.
         */
        private WeakReference<S_00001808_0000_1000_8000_00805f9b34fb> mReader;

        
        /**
         * Creates the progress dialog for the given reader
         * @param reader the glucose reader to abort on cancel
         */
        public static GlucoProgressDlg newInstance(final S_00001808_0000_1000_8000_00805f9b34fb reader) {
            final GlucoProgressDlg d = new GlucoProgressDlg();
            d.mReader = new WeakReference<>(reader);
            return d;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see android.app.Fragment#onAttach(android.app.Activity)
         */
        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // Lets the user cancel the dialog, which routes through onCancel and so queues the
            // RACP abort.
            setCancelable(true);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.DialogFragment#onCancel(android.content.DialogInterface)
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            LOG.debug("onCancel - aborting RACP and notify caller");
            // The reader may already have been collected; then no abort is sent and the dialog is
            // only cancelled.
            final S_00001808_0000_1000_8000_00805f9b34fb reader = (mReader != null) ? mReader.get() : null;
            if (reader != null) {
                reader.sendAbortRacp();
            }
            super.onCancel(dialog);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(final Bundle bundle) {
            final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
            final S_00001808_0000_1000_8000_00805f9b34fb reader = (mReader != null) ? mReader.get() : null;
            if (reader == null) {
                dialog.setMessage(getText(StringIds.ble_1808_dlg_read_default));
                return dialog;
            }
            
            // The message follows the reader's read mode when the dialog is created. FIRST_VALUE,
            // LAST_VALUE and LAST_COUNT have no text of their own and get the default one.
            switch (reader.mReadMode) {
                case ALL_VALUES: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_all_values));
                    break;
                }
                case NEW_COUNT: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_new_count));
                    break;
                }
                case NEW_COUNT_TIMESTAMP: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_new_count_timestamp));
                    break;
                }
                case ALL_COUNT: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_all_count));
                    break;
                }
                case NEW_VALUES: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_new_values));
                    break;
                }
                case NEW_VALUES_TIMESTAMP: {
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_new_values_timestamp));
                    break;
                }
                default:
                    dialog.setMessage(getText(StringIds.ble_1808_dlg_read_default));
                    break;
            }
            
            return dialog;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.DialogFragment#onDismiss(android.content.DialogInterface)
         */
        @Override
        public void onDismiss(final DialogInterface dialog) {
            LOG.debug("onDismiss");
            super.onDismiss(dialog);
        }
        
    }
    
    /**
     * Last system ID read. The fallback log lines of getReadModeBytes print it; it is still null
     * if the RACP command is built before that read completes.
     */
    private ByteArrayAttribute mSystemID;
    
    /**
     * Called with the Activity context supplied so we might invoke any
     * DialogFragments
     * 
     * @param parent
     * @param activity
     */
    private S_00001808_0000_1000_8000_00805f9b34fb(final GattOperationCallback parent, final Activity activity) {
        // Private; instances come from create. The Activity is wrapped weakly right away, and
        // parent is kept for the whole session.
        this.mActivity = new WeakReference<>(activity);
        this.mParent = parent;
    }
    
    
    /**
     * Stores the RACP value only when it parsed to a Count, the answer to a report-number request.
     * Response codes and other values are ignored here.
     */
    private void addCountToResult(final C_00002a52_0000_1000_8000_00805f9b34fb racp) {
        final BaseAttribute racpValue = racp.getValue();
        
        if ((racpValue instanceof C_00002a52_0000_1000_8000_00805f9b34fb.Count)) {
            addCount((C_00002a52_0000_1000_8000_00805f9b34fb.Count) racpValue);
        }
    }

    /**
     * A measurement that announced a following context record. It waits here until the context
     * arrives, or until the next measurement forces it out without context.
     */
    private C_00002a18_0000_1000_8000_00805f9b34fb mGluPendingCtx;
    
    /**
     * Null input does nothing, and readings without a concentration are dropped. Readings are
     * keyed by sequence number. A first arrival is stored and announced to listeners with code 12.
     * A repeat replaces the stored one only when it brings a context the stored one lacks, and the
     * replacement is not announced again; any other repeat is discarded. E.g. #7 without context,
     * then #7 with context, leaves one entry: the second.
     */
    private void addGlucose(final C_00002a18_0000_1000_8000_00805f9b34fb glu) {
        
        if (null != glu && null == glu.getValue()) {
            // No concentration present (flag bit 1 clear): there is no value to hand on or store.
            LOG.warn("Ignoring glucose reading without concentration: #" + glu.getSequenceNumber());
        } else if (null != glu) {
            final C_00002a18_0000_1000_8000_00805f9b34fb existingGlucoseReading = getFromResult(glu);
            
            if (null != existingGlucoseReading) {
                // Already had one
                if (((glu.getContext() != null)) && existingGlucoseReading.getContext() == null) {
                    LOG.info("Replacing glucose reading");
                    mGlucoseReadings.remove(existingGlucoseReading);
                    mGlucoseReadings.add(glu);
                } else {
                    LOG.info("Ignoring already received: " + glu);
                }
            } else {
                LOG.debug("Adding glucose reading: " + glu);
                mGlucoseReadings.add(glu);
                
                mParent.getReader().notifyListenersWith(12, glu);
                
            }
        }
    }
    
    /**
     * Public entry for Count values. Unlike glucose readings, counts are not deduplicated, so each
     * count response adds one list entry and one listener call. Null is logged and then ignored.
     */
    public void addCount(final C_00002a52_0000_1000_8000_00805f9b34fb.Count count) {
        
        LOG.debug("Adding count reading: " + count);
        
        if (null != count) {
            mGlucoseReadings.add(count);
            
            mParent.getReader().notifyListenersWith(12, count);
            
        }
    }
    
    /**
     * Blocks the calling thread for the given milliseconds; zero or negative times skip the sleep.
     * An interrupt ends the sleep early, and its stack trace is only printed.
     */
    private void chill(final long time) {
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Factory standing in for the private constructor; hints must still be applied with setHints
     * before proxy is called.
     */
    public static GattCallbackProxy create(final GattOperationCallback delegate, final Activity activity) {
        return new S_00001808_0000_1000_8000_00805f9b34fb(delegate, activity);
    }
    
    /**
     * Linear search of mGlucoseReadings for a reading with the same sequence number. Count entries
     * fail the cast and are skipped with a warning. Returns null for null input or when nothing
     * matches.
     */
    private C_00002a18_0000_1000_8000_00805f9b34fb getFromResult(final C_00002a18_0000_1000_8000_00805f9b34fb glu) {
        
        if (null != glu) {
            // Is the record already cached?
            for (final BaseAttribute result : mGlucoseReadings) {
                try {
                    final C_00002a18_0000_1000_8000_00805f9b34fb existingResult = (C_00002a18_0000_1000_8000_00805f9b34fb) result;
                    
                    if (existingResult.getSequenceNumber() == glu.getSequenceNumber()) {
                        return existingResult;
                    }
                } catch (final ClassCastException cce) {
                    LOG.warn("Ignoring non glucose reading: {}", result);
                }
            }
        }
        return null;
    }
    
    // Builds the RACP command for the current read mode and hints
    private byte[] getReadModeBytes() {
        
        // Reads mReadMode and the last-known hints, and is called once by proxy while it queues
        // operations. An IllegalStateException for a missing hint therefore surfaces from proxy,
        // after the earlier operations are already queued. Each NotFoundException branch switches
        // mReadMode to the matching ALL mode and recurses once to build that command instead.
        byte[] readMode;
        // Added to the last known timestamp so the timestamp filters start one second after the
        // hinted time. E.g. a hint of 10:00:00 becomes a filter value of 10:00:01.
        final int mKnownRecordAgeMillis = 1000;
        
        switch (mReadMode) {
        
        // Report-number request (opcode 0x04) with operator 0x03 and filter type 0x01. These are
        // followed by a two-byte sequence number that GattUtil.encode writes at index 3.
        case NEW_COUNT: {
            try {
                if (mHintLastKnownSequence != null) {

                        
                        Short lastReadSequence = mHintLastKnownSequence;

                        // Starts one past the last known record, so that record is not counted
                        // again. E.g. hint 41 gives 42; hint 32767 wraps to -32768 through the
                        // short cast.
                        final short hintPlusOneSequence = (short) (lastReadSequence + 1);
                        LOG.info(String.format(Locale.US,
                                "Reading number of records w/ id greater than %d from the meter",
                                hintPlusOneSequence));
                        readMode = new byte[] { 0x04, 0x03, 0x01, 0x00, 0x00 };
                        GattUtil.encode(hintPlusOneSequence, readMode, 0x03);
                } else {
                    
                    
                    // This is not caught by the NotFoundException handler below, so a missing
                    // sequence hint ends the command build with this exception.
                    throw new IllegalStateException(
                            "Must provide a last known sequence number in reader hints (HINT_LAST_KNOWN_SEQUENCE) to be able to use read mode NEW_COUNT");
                }
            } catch (final Resources.NotFoundException nfe) {
                LOG.info("No last known sequenceNumber persisted for " + mSystemID
                        + " switching to all count");
                mReadMode = READMODE.ALL_COUNT;
                readMode = getReadModeBytes();
            }
            
            break;
        }
        // Opcode 0x04 with operator 0x06 counts only the last stored record.
        case LAST_COUNT: {
            // 04 06
            LOG.info("Reading count of last value from the meter");
            readMode = new byte[] { 0x04, 0x06 };
            break;
        }
        
        // Opcode 0x04 with operator 0x01 counts all stored records. This is also the fallback
        // target of NEW_COUNT and NEW_COUNT_TIMESTAMP.
        case ALL_COUNT: {
            LOG.info("Reading number of values from the meter");
            
            readMode = new byte[] { 0x04, 0x01 };
            break;
        }
        // Operator 0x05 asks for only the first stored record.
        case FIRST_VALUE: {
            // 0x01 0x05
            LOG.info("Reading first value from the meter");
            readMode = new byte[] { 0x01, 0x05 };
            break;
        }
        // Operator 0x06 asks for only the last stored record.
        case LAST_VALUE: {
            // 0x01 0x06
            LOG.info("Reading last value from the meter");
            readMode = new byte[] { 0x01, 0x06 };
            break;
        }
        // Operator 0x01 asks for all records. This is the field's default mode and the fallback of
        // NEW_VALUES and NEW_VALUES_TIMESTAMP.
        case ALL_VALUES: {
            LOG.info("Reading all values from the meter");
            readMode = new byte[] { 0x01, 0x01 };
            break;
        }
 
        // Parses the hint, adds one second, and goes through a GregorianCalendar so the 2a08
        // encoder produces the timestamp bytes for the filter.
        case NEW_COUNT_TIMESTAMP: {
            try {
                if (!TextUtils.isEmpty(mHintLastKnownIsoTime)) {
                    final Time parserLastKnown = new Time();
                    
                    parserLastKnown.parse3339(mHintLastKnownIsoTime);
                    final Time lastKnownTimeFresher = new Time();
                    lastKnownTimeFresher.set(parserLastKnown.toMillis(true) + mKnownRecordAgeMillis);
                    
                    LOG.info(String.format(Locale.US,
                            "Count values w/ timestamp newer than than %s from the meter",
                            lastKnownTimeFresher.format3339(false)));
                    final GregorianCalendar clock = new GregorianCalendar();
                    clock.setTimeInMillis(lastKnownTimeFresher.toMillis(true));
                    final byte[] lastKnownBytes = C_00002a08_0000_1000_8000_00805f9b34fb.encode(clock);
                    LOG.debug("Fresher than: " + HexUtil.toHex(lastKnownBytes));
                    
                    // Layout: opcode 0x04, operator 0x03 and filter type 0x02, then seven zero
                    // bytes that the arraycopy overwrites with the encoded time at indices 3 to 9.
                    // An encoded array shorter than seven bytes would make the copy throw
                    // ArrayIndexOutOfBoundsException.
                    final byte[] baseCode = { 0x04, 0x03, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00 };
                    readMode = baseCode;
                    
                    System.arraycopy(lastKnownBytes, 0, readMode, 3, 7);
                    break;
                } else {
                    // A null or empty hint (TextUtils.isEmpty) throws here, and the catch below
                    // does not handle it.
                    throw new IllegalStateException(
                            "Must provide a last known timestamp in reader hints (HINT_LAST_KNOWN_ISOTIME) to be able to use read mode NEW_COUNT_TIMESTAMP");
                }
            } catch (final Resources.NotFoundException nfe) {
                LOG.info("No last known sequenceNumber persisted for " + mSystemID
                        + " switching to all count");
                mReadMode = READMODE.ALL_COUNT;
                readMode = getReadModeBytes();
                break;
            }

        }
        
        // Report stored records (0x01) from sequence hint+1, with the same operator, filter type
        // and encoding as NEW_COUNT. The break sits inside the try; the catch path has its own.
        case NEW_VALUES: {
            try {
                if (mHintLastKnownSequence != null) {
                    
                        Short lastReadSequence = mHintLastKnownSequence;

                        // Because greater than or equal we add one
                        final short hintPlusOneSequence = (short) (lastReadSequence + 1);
                        
                        LOG.info(String
                                .format(Locale.US,
                                        "Reading values w/ id greater or equal to %d from the meter",
                                        hintPlusOneSequence));
                        readMode = new byte[] { 0x01, 0x03, 0x01, 0x00, 0x00 };
                        GattUtil.encode(hintPlusOneSequence, readMode, 0x03);
                } else {
                    
                    throw new IllegalStateException(
                            "Must provide a last known sequence number in reader hints (HINT_LAST_KNOWN_SEQUENCE) to be able to use read mode NEW_VALUES");
                }
                break;
            } catch (final Resources.NotFoundException nfe) {
                LOG.info("No last known sequenceNumber persisted for " + mSystemID
                        + " - switching to ALL_VALUES");
                mReadMode = READMODE.ALL_VALUES;
                readMode = getReadModeBytes();
                break;
            }
        }

        // Same timestamp construction as NEW_COUNT_TIMESTAMP, but with opcode 0x01, so the meter
        // sends the records themselves instead of a count.
        case NEW_VALUES_TIMESTAMP: {
            try {
                if (!TextUtils.isEmpty(mHintLastKnownIsoTime)) {
                    final Time parserLastKnown = new Time();
                    
                    parserLastKnown.parse3339(mHintLastKnownIsoTime);
                    final Time lastKnownTimeFresher = new Time();
                    lastKnownTimeFresher.set(parserLastKnown.toMillis(true) + mKnownRecordAgeMillis);
                    
                    LOG.info(String
                            .format(Locale.US,
                            "Reading values w/ timestamp newer than than %s from the meter",
                            lastKnownTimeFresher.format3339(false)));
                    final GregorianCalendar clock = new GregorianCalendar();
                    clock.setTimeInMillis(lastKnownTimeFresher.toMillis(true));
                    final byte[] lastKnownBytes = C_00002a08_0000_1000_8000_00805f9b34fb.encode(clock);
                    LOG.debug("Fresher than: " + HexUtil.toHex(lastKnownBytes));
                    
                    final byte[] baseCode = { 0x01, 0x03, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00 };
                    readMode = baseCode;
                    
                    System.arraycopy(lastKnownBytes, 0, readMode, 3, 7);
                    break;
                } else {
                    throw new IllegalStateException(
                            "Must provide a last known timestamp in reader hints (HINT_LAST_KNOWN_ISOTIME) to be able to use read mode NEW_VALUES_TIMESTAMP");
                }
            } catch (final Resources.NotFoundException nfe) {
                LOG.info("No last known timestamp persisted for " + mSystemID
                        + " - switching to ALL_VALUES");
                mReadMode = READMODE.ALL_VALUES;
                readMode = getReadModeBytes();
                break;
            }
            
        }
        // Every current READMODE constant has its own case above, so this is reached only for a
        // constant that has no case.
        default:
            throw new IllegalStateException("Must specify a reader mode: "
                    + java.util.Arrays.asList(READMODE.values()));
        }
        
        return readMode;
    }
    
    /**
     * Returns NEW_VALUES for a missing or unknown name. valueOf(null) throws NullPointerException
     * and an unknown name throws IllegalArgumentException, and both are caught here. Names must
     * match a constant exactly: 'ALL_COUNT' works, 'all_count' does not.
     */
    private READMODE getReadModeFromHints(final Bundle hints) {
        READMODE result = READMODE.NEW_VALUES;
        
        if (hints != null) {
            final String readmodeName = hints.getString(HINT_READ_MODE);
            
            try {
                result = READMODE.valueOf(readmodeName);
            } catch (final Exception e) {
                LOG.error("Couldn't understand read mode - defaulting to new ones: " + e);
            }
        }
        
        return result;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * at.ac.valvorix.blereader.ble.GattCallbackProxy#getResult()
     */
    @Override
    public List<? extends BaseAttribute> getResult() {
        // Returns the live list, not a copy, so later callbacks keep appending to what the caller
        // holds.
        return mGlucoseReadings;
    }
    
    /**
     * Decide with regard to the Operand Op-Code if the RCP we received is a
     * real success
     * 
     * @param attribute
     * @return
     */
    private boolean isSuccessfulRead(final C_00002a52_0000_1000_8000_00805f9b34fb attribute) {
        
        // A Count response (opcode 0x05) always counts as success. A Response Code (0x06) counts
        // only when its last two bytes are request opcode 0x01 and response value 0x01. E.g.
        // {0x06,0x00,0x01,0x01} passes; the delete confirmation {0x06,0x00,0x02,0x01} fails here
        // and is matched by isSuccessfulWipe instead.
        boolean result = false;
        final byte[] value = attribute.mValue;
        if (value != null) {
            
            final byte low = value[0];
            
            if ((low == 0x05)
                    || ((low == 0x06) && (0x01 == value[value.length - 1]) && (0x01 == value[value.length - 2]))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares only the first four bytes with SUCCESSFUL_WIPE and ignores anything after them. A
     * null attribute or a shorter value gives false.
     */
    private boolean isSuccessfulWipe(final C_00002a52_0000_1000_8000_00805f9b34fb recordAccessControlPointAttribute) {
        
        boolean result = false;
        
        if (recordAccessControlPointAttribute != null) {
            final byte[] value = recordAccessControlPointAttribute.mValue;
            
            if (value.length >= SUCCESSFUL_WIPE.length) {
                
                final byte[] successBytes = Arrays.copyOf(value, SUCCESSFUL_WIPE.length);
                result = Arrays.equals(SUCCESSFUL_WIPE, successBytes);
            }
        }
        return result;
    }

    // Abort the running RACP operation
    private void sendAbortRacp() {
        LOG.debug("sendAbortRacp");
        
        // Does nothing before proxy has stored mGatt, or after the BluetoothGatt has been
        // collected. Otherwise it queues the abort write and notifies listeners with code 7.
        if (mGatt != null) {
            if (mGatt.get() != null) {
                mParent.addWriteOperation(mGatt.get(), UUID,
                        C_00002a52_0000_1000_8000_00805f9b34fb.UUID, CMD_ABORT_RACP);
                mParent.getReader().notifyListeners(7);
        
            }
        }
    }
    
    /**
     * Final reporting step, called only from onReadComplete. It hands the RACP attribute to
     * listeners with code 11 and hides the progress dialog. For a Response Code it shows an error
     * dialog for 0x06 (no results) or 0x08 (procedure not completed); 0x01 and any other code show
     * nothing. Count responses are only logged, because addCountToResult has already stored them.
     */
    private void sendDeviceRead(final C_00002a52_0000_1000_8000_00805f9b34fb recordAccessControlPointAttribute) {
        
        mParent.getReader().notifyListenersWith(11, recordAccessControlPointAttribute);
        showProgressDialog(false);
        
        final BaseAttribute racpValue = recordAccessControlPointAttribute.getValue();
        
        if (racpValue instanceof C_00002a52_0000_1000_8000_00805f9b34fb.ResponseCode) {
            
            final C_00002a52_0000_1000_8000_00805f9b34fb.ResponseCode responseCode = (C_00002a52_0000_1000_8000_00805f9b34fb.ResponseCode) racpValue;
            
            LOG.debug("We've got a response code RACP response");
            
            switch (responseCode.getValue().intValue()) {
                case 0x01: {
                    LOG.info("Normal response - everything's ok");
                    break;
                }
                case 0x06: {
                    LOG.info("Normal response - No results");
                    mParent.getReader().showErrorDialog(ErrorDlg.DialogType.NO_RESULTS);
                    break;    
                }
                case 0x08: {
                    LOG.info("Normal response - Procedure not completed");
                    mParent.getReader().showErrorDialog(ErrorDlg.DialogType.PROCEDURE_NOT_COMPLETE);
                    break;
                }
                default:
                    break;
            }
        } else if (racpValue instanceof C_00002a52_0000_1000_8000_00805f9b34fb.Count) {
            final C_00002a52_0000_1000_8000_00805f9b34fb.Count racpCount = (C_00002a52_0000_1000_8000_00805f9b34fb.Count) racpValue;
            
            LOG.debug("We've got a count RACP response: " + racpCount.getValue());            
        }
    }
    
    /**
     * Shows the dialog only while the Activity exists and is neither finishing nor destroyed.
     * Hiding dismisses the last created dialog, if there is one.
     */
    private void showProgressDialog(final boolean show) {
        LOG.debug("showing progress dialog in gluco reader: " + show);
        
        if (show) {
            final Activity activity = mActivity.get();
            
            if ((activity != null) && !activity.isFinishing() && !activity.isDestroyed()) {
                mGlucoProgressDialog = GlucoProgressDlg.newInstance(this);
            mGlucoProgressDialog.show(activity.getFragmentManager(), GlucoProgressDlg.class.getName());
            }
        } else if (mGlucoProgressDialog != null) {
            mGlucoProgressDialog.dismiss();
        }
    }
    
    
    /**
     * Deferred handler for one characteristic read. The constructor snapshots the callback's data
     * on the callback thread, and run later decodes it according to the characteristic's UUID.
     */
    private class CharacteristicReadTask implements Runnable {

        private final BluetoothGattCharacteristic characteristicCopy;
        private final String humanName;
        private final BluetoothGatt gatt;
        private final int status;

        public CharacteristicReadTask(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A new characteristic object is built with the same UUID, properties, permissions and
            // current value, so run works on this object rather than the one handed to the
            // callback.
            this.characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            characteristicCopy.setValue(characteristic.getValue());
            humanName = GattUtil.getHumanReadable(characteristicCopy.getUuid());
            this.gatt = gatt;
            this.status = status;
            LOG.debug("CharacteristicRead: " + gatt + " characteristic: "
                    + humanName + " - ID: " + System.identityHashCode(characteristicCopy));
        }
        
        @Override
        public void run() {
            final String cName = GattUtil.getHumanReadable(characteristicCopy.getUuid());

            LOG.debug("onCharacteristicRead: " + gatt + " characteristic: "
                    + cName
                    + " status: " + GattUtil.getStatusHuman(status));

            // Failed reads are only logged; nothing reaches listeners.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                
                
                // The UUID checks are independent ifs; a UUID matching none of them produces
                // nothing.
                if (C_00002a19_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                    final NumberAttribute batteryAttribute = C_00002a19_0000_1000_8000_00805f9b34fb
                            .process(characteristicCopy);
                    LOG.debug("Battery level: " + batteryAttribute);
                    
                    mParent.getReader().notifyListenersWith(12, batteryAttribute);
                }
                
                if (C_00002a23_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                    
                    // The decoded system ID is also kept in mSystemID, which the fallback log
                    // lines of getReadModeBytes print.
                    if (mHintAsciiSystemId) {
                        mSystemID = C_00002a23_0000_1000_8000_00805f9b34fb.process(characteristicCopy, true);
                        
                    } else {
                        mSystemID = C_00002a23_0000_1000_8000_00805f9b34fb.process(characteristicCopy);
                    }
                    
                    
                    LOG.debug("SystemID : " + mSystemID);
                    mParent.getReader().notifyListenersWith(12, mSystemID);
                }
                
                if (C_00002a25_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                    final StringAttribute serial = C_00002a25_0000_1000_8000_00805f9b34fb.process(characteristicCopy);
                    LOG.debug("Serial: " + serial);
                    mParent.getReader().notifyListenersWith(12, serial);
                }
                
                if (C_00002a29_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                    final StringAttribute manufacturer = C_00002a29_0000_1000_8000_00805f9b34fb.process(characteristicCopy);
                    LOG.debug("Manufacturer: " + manufacturer);
                    mParent.getReader().notifyListenersWith(12, manufacturer);
                }
                
                // The meter's time is only reported here. The optional clock write in proxy is
                // queued independently of this value.
                if (C_00002a2b_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                    final C_00002a2b_0000_1000_8000_00805f9b34fb dateTime = C_00002a2b_0000_1000_8000_00805f9b34fb.process(characteristicCopy);
                    LOG.debug("DateTime: " + dateTime.toString());
                    mParent.getReader().notifyListenersWith(12,
                            dateTime);
                }
                
                
            } else {
                LOG.warn("Couldn't successfully read " + cName);
            }
        }
        
        
        @Override
        public String toString() {
            return GattUtil.getHumanReadable(characteristicCopy.getUuid()) + " has been read @ " + hashCode();
        }
    }
    
    /**
     * Deferred handler for notifications and indications, covering three UUIDs. RACP responses
     * drive the end of the session. Glucose measurements are stored, or parked until their context
     * arrives. Context records complete the parked measurement.
     */
    public class CharacteristicChanged implements Runnable {

        private final BluetoothGattCharacteristic characteristicCopy;
        private final String cName;
        private final BluetoothGatt gatt;

        public CharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Same snapshot as in CharacteristicReadTask, taken before the callback returns.
            this.characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            characteristicCopy.setValue(characteristic.getValue());
            cName = GattUtil.getHumanReadable(characteristicCopy.getUuid());
            this.gatt = gatt;
    
            LOG.debug("CharacteristicChanged: " + gatt + " characteristic: "
                    + cName + " - ID: " + System.identityHashCode(characteristicCopy));
        }

        @Override
        public void run() {
            LOG.debug("Characteristic changed " + cName);
            
            if (C_00002a52_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                LOG.info("RACP response: "
                        + HexUtil.toHex(characteristicCopy.getValue()));
                final C_00002a52_0000_1000_8000_00805f9b34fb recordAccessControlPointAttribute = C_00002a52_0000_1000_8000_00805f9b34fb
                        .process(characteristicCopy);
                
                // Counts are stored before the success checks, so a count response is in the
                // result even when a wipe follows.
                addCountToResult(recordAccessControlPointAttribute);
                
                // Decision order: a successful read with the wipe hint queues the delete and waits
                // for its indication. The delete confirmation then finishes the session with the
                // saved read response, and anything else finishes immediately. E.g. read response
                // 06 00 01 01 with wipe set queues 02 01; the next 06 00 02 01 fails
                // isSuccessfulRead and matches isSuccessfulWipe.
                if (isSuccessfulRead(recordAccessControlPointAttribute) && mHintWipeAfterRead) {
                    LOG.info("Successful read - Requesting to wipe meter");
                    mParent.addWriteOperation(gatt, UUID,
                            C_00002a52_0000_1000_8000_00805f9b34fb.UUID, CMD_DELETE_ALL_RECORDS);
                    // We remember the RACP response we received
                    mRacpBeforeWipe = recordAccessControlPointAttribute;
                } else if (isSuccessfulWipe(recordAccessControlPointAttribute)) {
                    LOG.debug("Successful wipe - sending saved response");
                    // We terminate the read sequence w/ sending the RACP response saved before the wipe
                    onReadComplete(gatt, mRacpBeforeWipe);
                } else {
                    LOG.debug("We are finished without wiping the meter - sending response");
                    // We terminate the read sequence w/ sending the (read) RACP response
                    onReadComplete(gatt, recordAccessControlPointAttribute);
                }
            }
            
            if (C_00002a18_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                LOG.info(
                        "Got a glucose reading "
                                + System.identityHashCode(characteristicCopy));
                final C_00002a18_0000_1000_8000_00805f9b34fb m = C_00002a18_0000_1000_8000_00805f9b34fb.process(characteristicCopy);
                
                // A reading still waiting for its context is saved without it
                if (mGluPendingCtx != null) {
                    LOG.error("We received a glucose reading, but do hold one with a pending context. Saving the pending one without context.");
                    addGlucose(mGluPendingCtx);
                    mGluPendingCtx = null;
                }
                
                // hasPendingContext tells whether a context record should follow. If so, the
                // reading is held back rather than stored, until that record or another
                // measurement arrives.
                if (m.hasPendingContext()) {
                    LOG.debug("The glucose value has announced a context - not adding to results yet");
                    mGluPendingCtx = m;
                } else {
                    addGlucose(m);
                }
            }
            
            if (C_00002a34_0000_1000_8000_00805f9b34fb.UUID.equals(characteristicCopy.getUuid())) {
                LOG.info("Got a glucose context reading");
                
                // A context record that arrives with no parked measurement is dropped.
                if (mGluPendingCtx != null) {
                    try {
                        // When processCtx throws IllegalStateException, the mismatch is logged and
                        // listeners get code 16. The parked measurement is still stored below,
                        // either way.
                        mGluPendingCtx.processCtx(characteristicCopy);
                    } catch (IllegalStateException e) {

                        LOG.warn("/****************************/");
                        LOG.warn("/* MISMATCH SequenceID: " + e);
                        LOG.warn("/****************************/");
                        
                        mParent.getReader().notifyListeners(16);

                    }
                    addGlucose(mGluPendingCtx);
                    mGluPendingCtx = null;
                } else {
                    LOG.error("Couldn't add a context, if I haven't received any glucose readings first");
                }
                
            }
            
            LOG.debug("Runnable completed for " + System.identityHashCode(characteristicCopy));
            
        }
        
        @Override
        public String toString() {
            return cName + " has changed @ " + hashCode();
        }
    }
    
    /**
     * Implements both disable notification for gluco read and the disconnect 
     * @param gatt
     * @param recordAccessControlPointAttribute
     */
    private void onReadComplete(final BluetoothGatt gatt, final C_00002a52_0000_1000_8000_00805f9b34fb recordAccessControlPointAttribute) {
        LOG.debug("onReadComplete");

        // Reporting and dialog dismissal come first. The three notification disables then follow,
        // in the same order their enables have in proxy.
        sendDeviceRead(recordAccessControlPointAttribute);
        
        mParent.addNotificationOperation(gatt,
                UUID,
                C_00002a18_0000_1000_8000_00805f9b34fb.UUID, false);
        
        mParent.addNotificationOperation(gatt,
                UUID,
                C_00002a34_0000_1000_8000_00805f9b34fb.UUID, false);
        
        mParent.addNotificationOperation(gatt,
                UUID, C_00002a52_0000_1000_8000_00805f9b34fb.UUID, false);
        
        // Queue the disconnect after the notifications are disabled
        mParent.addDisconnectOperation(gatt);
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onCharacteristicChanged
     * (android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattCharacteristic)
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic) {
        
        // Only queues the work and does not advance the GATT operation queue. Notifications arrive
        // outside the request and response flow of the queued operations.
        mParent.getReader().runnableQueue.offer(this.new CharacteristicChanged(gatt, characteristic));
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onCharacteristicRead(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattCharacteristic, int)
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, final int status) {
        
       // Parsing is deferred to runnableQueue, while the next queued GATT operation starts right
       // away, so later reads do not wait for this decode.
       mParent.getReader().runnableQueue.offer(new CharacteristicReadTask(gatt, characteristic, status));
       mParent.processNextOperation();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onCharacteristicWrite(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattCharacteristic, int)
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, final int status) {
        LOG.debug("G.onCharacteristicWrite: " + gatt + " characteristic: "
                + GattUtil.getHumanReadable(characteristic.getUuid()) + " status: "
                + GattUtil.getStatusHuman(status));
        
        // Only RACP writes are retried on status 132. Every other write result, success or
        // failure, moves on to the next operation.
        if (C_00002a52_0000_1000_8000_00805f9b34fb.UUID.equals(characteristic.getUuid())) {
            // 132 == GATT_BUSY
            
            if ((132 == status)) {
                LOG.debug("onCharacteristicWrite: Status 132 for glucose RACP detected - retry last op");
                
                mParent.retryCurrentOperation();
            } else {
                mParent.processNextOperation();
            }
        } else {
            mParent.processNextOperation();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onDescriptorRead(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattDescriptor, int)
     */
    @Override
    public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
            final int status) {
        final String desc = GattUtil.getHumanReadable(descriptor.getUuid());
        
        LOG.debug("onDescriptorRead: " + gatt + " descriptor: " + desc + " status: "
                + GattUtil.getStatusHuman(status));
        
        // Descriptor reads are only logged, and the queue advances whatever the status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LOG.info("onDescriptorRead: {}", HexUtil.toHex(descriptor.getValue()));
        }
        mParent.processNextOperation();
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onDescriptorWrite(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattDescriptor, int)
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
            final int status) {
        
        final String dName = GattUtil.getHumanReadable(descriptor.getUuid());
        
        final String statusReadable = GattUtil.getStatusHuman(status);
        LOG.debug("onDescriptorWrite: " + gatt.hashCode() + " descriptor: " + dName + " status: "
                + statusReadable);
        
        // After each successful descriptor write, such as a notification enable, the thread pauses
        // 200 ms on the callback thread before the next operation starts.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            
            chill(200);
            mParent.processNextOperation();
            
        } else {
            
            switch (status) {
                
                // Busy: wait one second on the callback thread, then repeat the same descriptor
                // write.
                case 132: {
                    LOG.warn("Couldn't write descriptor - Gatt busy - will chill and repeat");
                    chill(1000);
                    mParent.retryCurrentOperation();
                    break;
                }
                
                // Other statuses are only logged; neither processNextOperation nor
                // retryCurrentOperation is called.
                default: {
                    LOG.error("Couldn't write descriptor '{}', status '{}' - this may lead to subsequent issues",
                            dName, statusReadable);
                    break;
                }
                
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onGattDisconnect(int)
     */
    @Override
    public void onGattDisconnect(final int status) {
        LOG.debug("onGattDisconnect: " + GattUtil.getStatusHuman(status));
        
        // Hides the progress dialog on any disconnect, including one that onReadComplete did not
        // queue.
        showProgressDialog(false);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#
     * onReliableWriteCompleted(android.bluetooth.BluetoothGatt, int)
     */
    @Override
    public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
        LOG.debug("onReliableWriteCompleted: " + gatt + " status: "
                + GattUtil.getStatusHuman(status));
        
        mParent.processNextOperation();
    }
    
    /**
     * Set by proxy and read only by sendAbortRacp; held weakly, so this reader does not keep the
     * connection object alive.
     */
    private WeakReference<BluetoothGatt> mGatt;
    /*
     * (non-Javadoc)
     * 
     * @see at.ac.valvorix.blereader.ble.GattCallbackProxy#proxy(android.bluetooth.
     * BluetoothGatt)
     */
    @Override
    public void proxy(BluetoothGatt gatt) {
        
        LOG.debug("Delegating to glucose proxy using Gatt " + System.identityHashCode(gatt));

        mGatt = new WeakReference<>(gatt);
        
        // The dialog is shown before any operation is queued; sendDeviceRead or onGattDisconnect
        // hides it again.
        showProgressDialog(true);
        
        // Operations run in queue order: device information reads first, then the optional clock
        // write, then the notification enables, and the RACP command last. That way the meter's
        // answers find their notifications already enabled.
        mParent.addReadOperation(gatt, S_0000180f_0000_1000_8000_00805f9b34fb.UUID, C_00002a19_0000_1000_8000_00805f9b34fb.UUID);
        mParent.addReadOperation(gatt,
                S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a23_0000_1000_8000_00805f9b34fb.UUID);
        mParent.addReadOperation(gatt,
                S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a25_0000_1000_8000_00805f9b34fb.UUID);
        
        mParent.addReadOperation(
                gatt,
                S_0000180a_0000_1000_8000_00805f9b34fb.UUID, C_00002a29_0000_1000_8000_00805f9b34fb.UUID);
        
        mParent.addReadOperation(
                gatt,
                S_00001805_0000_1000_8000_00805f9b34fb.UUID, C_00002a2b_0000_1000_8000_00805f9b34fb.UUID);
        
        // Writes the phone's current time, encoded with SET_TIME_ADJUST_REASON, to the current
        // time characteristic. Because this write is queued after the time read, that read still
        // returns the meter's previous clock.
        if (mHintSetTime) {
            
            LOG.debug("Will try to set the time of glucometer");
            final GregorianCalendar setClock = new GregorianCalendar();
            setClock.setTimeInMillis(System.currentTimeMillis());
            mParent.addWriteOperation(gatt, GattUtil.getUUID("00001805"),
                    C_00002a2b_0000_1000_8000_00805f9b34fb.UUID, C_00002a2b_0000_1000_8000_00805f9b34fb.encode(setClock,
                            SET_TIME_ADJUST_REASON));
        }
        
        mParent.addNotificationOperation(gatt,
                UUID, C_00002a18_0000_1000_8000_00805f9b34fb.UUID, true);
        mParent.addNotificationOperation(
                gatt, UUID, C_00002a34_0000_1000_8000_00805f9b34fb.UUID, true);
        mParent.addNotificationOperation(
                gatt, UUID,
                C_00002a52_0000_1000_8000_00805f9b34fb.UUID, true);
        
        // Write the RACP command for the current read mode
        mParent.addWriteOperation(gatt, UUID,
                C_00002a52_0000_1000_8000_00805f9b34fb.UUID, getReadModeBytes());
        
        LOG.debug("added all gatt operations to internal queue");
    }
    
    /**
     * HINT_SET_TIME
     * HINT_READ_MODE
     * HINT_WIPE_AFTER_READ
     * HINT_LAST_KNOWN_SEQUENCE
     * HINT_LAST_KNOWN_ISOTIME
     * HINT_ASCII_SYSTEM_ID
     * 
     * Check for the read hints
     */
    @Override
    public void setHints(final Bundle hints) {
        LOG.debug("Setting reader hints for glucose reader");
        
        // A null Bundle leaves every hint field as it was. This must run before proxy, which reads
        // mHintSetTime and builds the RACP command from mReadMode and the last-known hints.
        if (hints != null) {
            mHintSetTime = hints.getBoolean("HINT_SET_TIME", false);
            
            mReadMode = getReadModeFromHints(hints);
            
            // Check for wipe
            mHintWipeAfterRead = hints.getBoolean(HINT_WIPE_AFTER_READ, false);
            
            if (hints.containsKey(HINT_LAST_KNOWN_SEQUENCE)) {
                // Read only when present, because getShort would otherwise return 0, and
                // NEW_VALUES would then start at sequence 1.
                mHintLastKnownSequence = hints.getShort(HINT_LAST_KNOWN_SEQUENCE);
            }
            
            // An absent key gives null, which the timestamp read modes reject through
            // TextUtils.isEmpty.
            mHintLastKnownIsoTime = hints.getString(HINT_LAST_KNOWN_ISOTIME, null);
            
            mHintAsciiSystemId = hints.getBoolean(S_00001808_0000_1000_8000_00805f9b34fb.HINT_ASCII_SYSTEM_ID, false);
            
        }
        
    }
    
}

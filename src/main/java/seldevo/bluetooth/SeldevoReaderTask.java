/*
 * Reads one net weight from a scale over a Bluetooth serial (RFCOMM) link as an AsyncTask. The
 * background step retries connecting for up to 20 seconds, reads text lines until the first net
 * weight line, and returns it as a Measurement, which onPostExecute hands to the ResultReceiver. A
 * timeout countdown runs as a chain of tick messages on a main-looper Handler: MessageForwarder
 * turns each tick into a progress update, and onProgressUpdate redraws the countdown bar, posts
 * the next tick and closes the socket at zero. The state field, written by the background thread,
 * tags ticks so those from an earlier phase are dropped.
 */
package seldevo.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.herzmobil2.R;
import app.device.DeviceInfo;
import app.nomenclature.Dimension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the communication with the seldevo scale.
 */
public class SeldevoReaderTask extends AsyncTask<String, Message, ArrayList<Measurement>> {

    private static final Logger log = LoggerFactory.getLogger(SeldevoReaderTask.class);

    /**
     * Standard Bluetooth Serial Port Profile service UUID, used to open an RFCOMM stream socket to
     * the scale.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Phases of a read; onProgressUpdate compares ordinals, so the declaration order must stay
     * CONNECTING, CONNECTED, READING, DONE, with later phases ignoring ticks tagged with earlier
     * ones.
     */
    enum ReaderState {
        CONNECTING,
        CONNECTED,
        READING,
        DONE
    }

    // Net weight line: label, 8 characters of value, one separator, then the unit
    private static final Pattern NET_WEIGHT_PATTERN = Pattern.compile("(NET WEIGHT[\\s]{7})([-.,\\d\\s]{8})([\\s])(.*)");

    /**
     * Package-private so TextUpdater and VisibilityUpdater can update the dialog views on the UI
     * thread.
     */
    TextView statusText;
    ProgressBar progressBar;
    private ProgressBar countdownBar;

    /**
     * Weak so the task does not keep the activity alive; get() may return null, which the progress
     * helpers catch as a NullPointerException.
     */
    private WeakReference<Activity> activityRef;
    /**
     * May be null, in which case the start and result notifications are skipped and the result is
     * only logged.
     */
    private ResultReceiver receiver = null;

    private BluetoothAdapter bluetoothAdapter;
    private Dialog dialog;

    /**
     * Shared between the background connect and read steps and the UI-thread countdown, which
     * closes it on timeout to interrupt a blocked connect or readLine.
     */
    private BluetoothSocket socket = null;

    /**
     * Bound to the main looper, so ticks posted from the background thread are handled on the UI
     * thread by MessageForwarder.
     */
    private Handler handler;

    /**
     * Written on the background thread and read by onProgressUpdate to decide whether a tick is
     * stale and how long to wait before the next one.
     */
    private ReaderState state = ReaderState.CONNECTING;

    /**
     * Creates the task and its progress dialog; results are sent to the given receiver.
     */
    public SeldevoReaderTask(Activity ctx, ResultReceiver receiver) {
        this.receiver = receiver;
        dialog = new Dialog(ctx);
        dialog.setTitle(ctx.getString(R.string.seldevo_dlg_title));
        dialog.setContentView(R.layout.seldevo_dlg);
        statusText = (TextView) dialog.findViewById(R.id.seldevo_dlg_txt);
        progressBar = (ProgressBar) dialog.findViewById(R.id.seldevo_dlg_progress);
        countdownBar = (ProgressBar) dialog.findViewById(R.id.seldevo_dlg_countdown);
        dialog.setCancelable(false); //No backbutton press
        activityRef = new WeakReference<>(ctx);
        // used to control the bt peripheral
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        handler = new Handler(Looper.getMainLooper(), new MessageForwarder(this));
    }

    // Lets the handler callback publish progress, which is protected in AsyncTask
    void publishMessage(Message message) {
        publishProgress(message);
    }

    @Override
    protected void onCancelled() {
        log.debug(".onCancelled");
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
        if (receiver != null) {
            // 1: started
            receiver.send(1, Bundle.EMPTY);
        }
        // The activity must still be reachable here; the permission check runs after the dialog is
        // shown and the started code is sent, and an exception thrown here reaches the caller of
        // execute before any background work is queued.
        int bluetoothPerm = activityRef.get()
                .getPackageManager().checkPermission(Manifest.permission.BLUETOOTH,
                        activityRef.get().getPackageName());
        if (bluetoothPerm != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Your app doesn't declare 'android.permission.BLUETOOTH'"
                    + " permission - won't be able to use seldevo reader");
        }
    }

    /**
     * Sends result code 3 with the list even when it is empty because no reading was obtained, and
     * records the analytics event in either case.
     */
    private void sendResult(ArrayList<Measurement> result) {
        log.debug("Sending OK response w/ extra result msmst");
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("at.ac.valvorix.commons.seldevo.EXTRA_RESULT_MEASUREMENT", result);
            bundle.putBoolean("at.ac.valvorix.commons.seldevo.EXTRA_SORT_RESULT", false);
            // 3: ok
            receiver.send(3, bundle);
        } else {
            log.warn("No target to send OK to: " + result);
        }
        PiwikAnalytics.trackEvent("SeldevoReader", "SeldevoMsmtsRead");
    }

    @Override
    protected void onProgressUpdate(Message... messages) {
        for (Message msg : messages) {
            switch (msg.what) {
                case 1: // countdown tick
                    // A tick passes only if its tag in arg2 is at least the current state's
                    // ordinal; for example, once state is CONNECTED (1), a queued CONNECTING (0)
                    // tick is dropped, and a CONNECTED tick arriving during READING is dropped
                    // too.
                    log.debug("Setting progress: " + msg.arg1 + " State: " + state
                            + " caused in state: " + msg.arg2);
                    // check whether the message comes from an old state
                    if (msg.arg2 >= state.ordinal()) {
                        countdownBar.setProgress(msg.arg1);
                        // Reposts the next tick with arg1 one lower, tagged with the current
                        // phase: 100 ticks 200 ms apart give about 20 seconds while connecting,
                        // 300 ms apart about 30 seconds after connecting, and the READING case
                        // posts nothing, so the countdown stops.
                        if (msg.arg1 > 0) {
                            Message msg2 = Message.obtain();
                            msg2.what = 1;
                            msg2.arg1 = msg.arg1 - 1;
                            msg2.arg2 = state.ordinal();
                            switch (state) {
                                case CONNECTING:
                                    handler.sendMessageDelayed(msg2, 200);
                                    break;
                                case CONNECTED:
                                    handler.sendMessageDelayed(msg2, 300);
                                    break;
                                case READING:
                                default:
                                    break;
                            }
                        } else {
                            // At zero the socket is closed, which makes a blocked connect or
                            // readLine in doInBackground fail with an IOException.
                            log.debug("Closing socket");
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    log.error("Error closing socket on timeout: " + e);
                                }
                            }
                        }
                    } else {
                        log.warn("Ignoring message from past state: " + msg.arg2);
                    }
                    break;
                default:
                    log.error("Unknown message: " + msg.what);
            }
        }
    }

    @Override
    protected ArrayList<Measurement> doInBackground(String... addresses) {
        PiwikAnalytics.trackEvent("SeldevoReader", "SeldevoProcess");

        log.debug(".doInBG: " + Arrays.asList(addresses));

        // Precondition: the device has a Bluetooth adapter and addresses holds at least one
        // address; only addresses[0] is used.
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("No bluetooth adapter is present to read the seldevo device");
        }

        ArrayList<Measurement> result = new ArrayList<>();

        setProgressText(R.string.bt_seldevo_turn_on_msg);
        log.info("Please start scale now");

        // Get the BLuetoothDevice object for the Seldevo device
        bluetoothAdapter.cancelDiscovery();

        // get remote device object
        final BluetoothDevice seldevoDevice = bluetoothAdapter.getRemoteDevice(addresses[0]);
        log.debug("Remote device: " + seldevoDevice);

        // Falls back to a fixed name when the remote name is not known, so the DeviceInfo attached
        // to the measurement has a non-empty name.
        String devName = seldevoDevice.getName();
        if (TextUtils.isEmpty(devName)) {
            devName = "Seldevo";
        }
        final DeviceInfo deviceInfo = new DeviceInfo(seldevoDevice.getAddress(), devName);
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addresses[0]);

        /*
         * Connection attempts to the seldevo device are retried
         * for up to 20 sec so the measurement process does not wait forever.
         */
        long attemptStart = System.currentTimeMillis();
        // Starts the connecting countdown at 100, tagged CONNECTING, so the bar runs over the same
        // 20-second window as the retry loop below.
        state = ReaderState.CONNECTING;
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = 100;
        msg.arg2 = ReaderState.CONNECTING.ordinal();
        handler.sendMessage(msg);

        // Retries immediately after each failed connect until 20 seconds have passed since
        // attemptStart; a failed attempt's socket is closed but stays assigned, so the check after
        // the loop relies on isConnected rather than on null.
        while (System.currentTimeMillis() - attemptStart < 20000) {
            try {
                log.debug("Creating socket");
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                log.debug("Connecting socket: " + socket);
                socket.connect();
                break; //Just connect once...

            } catch (IOException e) {
                log.warn("Socket connection issue: " + e);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeEx) {
                        log.error("Couldn't close failed BT socket: " + closeEx);
                    }
                }
            }
        }

        // Both branches end with the socket closed; a loop that timed out leaves a closed,
        // unconnected socket and takes the else branch with an empty result.
        if (socket != null && socket.isConnected()) {

            // state has changed to "connected"
            state = ReaderState.CONNECTED;
            // Drops pending CONNECTING ticks before the CONNECTED countdown restarts at 100.
            handler.removeMessages(1);
            log.info("Connected - Step on scale now");
            log.debug("socket connected");
            setProgressText(R.string.bt_seldevo_step_on_msg);

            BufferedReader in = null;

            try {

                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                boolean done = false; // Only want the first net weight reading

                // start the countdown that closes the socket when reading takes too long
                msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = 100;
                msg.arg2 = ReaderState.CONNECTED.ordinal();
                handler.sendMessage(msg);

                String line;

                // Stops after the first matching line or when the stream ends; the first line read
                // sets READING, which halts the countdown while lines keep arriving.
                while (!done && (line = in.readLine()) != null) {
                    state = ReaderState.READING;
                    setProgressVisible(true);
                    log.trace("Line read: " + line);
                    Matcher netWeightMatcher = NET_WEIGHT_PATTERN.matcher(line);
                    // find() lets the label appear anywhere in the line; groups 2 and 4 hold the
                    // 8-character value field and the unit text.
                    if (netWeightMatcher.find()) {
                        // Value example: group 2 "-  12.50" gives "-" plus "12.50", so -12.5, and
                        // "   75.40" gives 75.4; a comma decimal makes parseFloat throw a
                        // NumberFormatException, which the catch below turns into an empty result.
                        log.trace("We've got a net weight reading");
                        // first character of the value field carries the sign
                        float netWeight = Float.parseFloat(
                                (netWeightMatcher.group(2).startsWith("-") ? "-" : "")
                                        + netWeightMatcher.group(2).substring(1, 8).trim());
                        log.trace("Weight: " + netWeight);
                        log.trace("Unit: " + netWeightMatcher.group(4).trim());
                        // A unit of kg in any letter case maps to kilograms; any other unit yields
                        // a dimensionless value with the number unchanged.
                        Measurement wMsmt = MdcDevSpecProfileScale.createFromValue(
                                deviceInfo, netWeight,
                                "kg".equalsIgnoreCase(netWeightMatcher.group(4).trim())
                                        ? Dimension.MDC_DIM_KILO_G : Dimension.MDC_DIM_DIMLESS,
                                null);
                        result.add(wMsmt);
                        done = true;
                    }
                }

            } catch (IOException | NumberFormatException e) {
                // An IOException here includes one caused by the countdown closing the socket;
                // either way reading stops and result keeps what was added so far, at most one
                // measurement.
                log.debug("IOE: " + e);

            } finally {
                // The reader and socket are closed on every way out of the read loop, exceptions
                // included.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        log.error("Couldn't close reader: " + e);
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        log.error("Couldn't close BT socket: " + e);
                    }
                }
            }
            // Cancels CONNECTED ticks still queued in the handler once reading has ended.
            handler.removeMessages(1);
        } else {
            log.error("Got an unconnected socket - nothing to read from");
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    log.error("Couldn't close (unconnected) BT socket: " + e);
                }
            }
        }

        log.debug("Result: " + result);

        // set the state of the reader to "done", so that possible
        // deferred messages will be ignored (i.e. the progress bar)
        state = ReaderState.DONE;

        // Empty when connecting or reading failed; the caller still receives it through
        // onPostExecute and sendResult.
        return result;
    }

    /**
     * Posts to the activity's UI thread because views cannot be touched from doInBackground; if
     * the activity is gone, get() returns null and the NullPointerException is only logged.
     */
    private void setProgressVisible(boolean visible) {
        try {
            activityRef.get().runOnUiThread(new VisibilityUpdater(this, visible));
        } catch (NullPointerException e) {
            log.error("Couldn't set progress indicator: " + e);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Measurement> result) {
        log.debug("onPostExecute: " + result);
        // Dismisses the dialog before notifying the receiver, so the dialog is gone whether or not
        // a reading was obtained.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        sendResult(result);
    }

    /**
     * Same UI-thread posting as setProgressVisible, used for the status messages shown during
     * doInBackground.
     */
    private void setProgressText(int textResId) {
        try {
            activityRef.get().runOnUiThread(new TextUpdater(this, textResId));
        } catch (NullPointerException e) {
            log.error("Couldn't set progress text: " + e);
        }
    }

}

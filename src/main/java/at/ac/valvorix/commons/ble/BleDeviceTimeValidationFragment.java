/*
 * Warns when a device timestamp, given as an ISO 8601 string, is more than 15 minutes away from
 * the phone's clock. newInstance measures the offset and builds a fragment only when that limit is
 * passed, keeping the original string in the arguments. onCreateDialog parses the string again to
 * format the message. onDismiss runs an optional callback that the caller sets after creation.
 */
package at.ac.valvorix.commons.ble;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.herzmobil2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to alert if the BLE device time differs from the mobile's time by
 * more than 15 minutes.
 */
public class BleDeviceTimeValidationFragment extends ChainableDialogFragment
{


// MANAGED
    /* Run when the dialog is dismissed */
    private Runnable dismissCallback;


// STATICS
    private static final Logger logger =
        LoggerFactory.getLogger(BleDeviceTimeValidationFragment.class);
    /**
     * Medium date and time styles in the default locale render the device time inside the message
     * text.
     */
    private final DateFormat dateFormat =
        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);



// PACKAGE
    public static BleDeviceTimeValidationFragment newInstance(String iso8601Date)
    {
        // The result is positive when the phone is ahead of the device; phone 12:20:00 against
        // device 12:00:00 gives 1,200,000 ms.
        long msec = GregorianCalendar.getInstance().getTime().getTime()
            - Iso8601Utils.getInstance().parseDate(iso8601Date).getTime();
        logger.debug("Our two timestamps (mobile-device) differ by {} ms", msec);
        BleDeviceTimeValidationFragment result = null;
        // 15 × 60 × 1000 = 900,000 ms. The absolute value makes either direction count, while an
        // offset of exactly 15 minutes does not trigger. Callers get null when the clocks are
        // close enough and must check for it before showing anything.
        if (Math.abs(msec) > 15L * 60L * 1000L) {
            result = new BleDeviceTimeValidationFragment();
            Bundle args = new Bundle();
            args.putString("at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment.ARG_ISO8601", iso8601Date);
            result.setArguments(args);
        }
        return result;
    }


    /**
     * Set this before the dialog is dismissed, or the dismissal passes without a callback.
     */
    public void setDismissCallback(Runnable r)
    {
        this.dismissCallback = r;
    }


// EVENTS
    @Override
    public Dialog onCreateDialog(Bundle icicle)
    {
        // The argument key here must match the one written in newInstance, or getString yields no
        // date to parse.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //Get the string resource
        String msg = getActivity().getString(R.string.ble_device_time_validation_msg,
                dateFormat.format(
                        Iso8601Utils.getInstance().parseDate(
                                getArguments().getString("at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment.ARG_ISO8601"))));
        builder.setMessage(msg)
            .setTitle(R.string.ble_device_time_validation_title)
            .setCancelable(true)
            // Add action buttons
            .setPositiveButton(android.R.string.ok,
                    new DismissFragmentClickListener(this));
        return builder.create();
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        logger.debug("onDismiss BleDeviceTimeValidationFragment");
        // The callback is optional, so without one the dismissal is only logged.
        if (this.dismissCallback != null) {
            this.dismissCallback.run();
        }
    }



// LIFECYCLE MANAGEMENT
    @SuppressLint("MissingSuperCall")
    @Override
    public void onPause()
    {
        // Pausing and resuming go through the base class helpers, keyed by this fragment's class
        // name.
        super.pauseDialog("at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment");
    }



    @SuppressLint("MissingSuperCall")
    @Override
    public void onResume()
    {
        super.resumeDialog("at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment");
    }






}

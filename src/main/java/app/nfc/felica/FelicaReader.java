/*
 * An AsyncTask reads a FeliCa tag. onPreExecute reports code 1. doInBackground tries each model's
 * detector on the first tag until one yields a step-data device, then converts its data into
 * measurements and keeps them in the task's list. onPostExecute sends the final code, with the
 * list attached only for code 3. The receiver is the only output channel; the activity argument is
 * not stored.
 */
package app.nfc.felica;

import android.app.Activity;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.pedometer.PedometerAm500NDetector;
import com.draratro.nfc.pedometer.PedometerData;
import com.draratro.nfc.pedometer.PedometerEx950Detector;
import com.draratro.nfc.pedometer.PedometerFs500ADetector;
import com.draratro.nfc.pedometer.PedometerFs700Detector;
import com.draratro.nfc.pedometer.PedometerFs720Detector;
import com.draratro.nfc.pedometer.PedometerFs750Detector;
import com.draratro.nfc.pedometer.PedometerJp700Detector;
import com.draratro.nfc.pedometer.PedometerMi700Detector;
import com.draratro.nfc.pedometer.PedometerMtn200Detector;
import com.draratro.nfc.pedometer.PedometerMtn210Detector;
import com.draratro.nfc.pedometer.PedometerTh450Detector;
import com.draratro.nfc.pedometer.PedometerUw101NfcDetector;
import com.draratro.nfc.pedometer.PedometerUw201NfcDetector;
import com.draratro.nfc.pedometer.SleepMonitorFs760Detector;
import com.draratro.nfc.pedometer.StepDataProvider;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a FeliCa pedometer or sleep monitor through the detectors of its model and turns its step
 * data into measurements. Result codes: 1 running, 5 a supported device is read, then 3 done (the
 * measurements), 4 device not supported or 2 error.
 */
public class FelicaReader extends AsyncTask<Tag, Void, Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(FelicaReader.class);

    public static final String EXTRA_RESULT_MEASUREMENT = "at.ac.valvorix.commons.nfc.felica.EXTRA_RESULT_MEASUREMENT";

    private final ResultReceiver receiver;

    private final ArrayList<Measurement> measurements = new ArrayList<>();

    public FelicaReader(Activity activity, ResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPreExecute() {
        receiver.send(1, null);
    }

    @Override
    protected Integer doInBackground(Tag... tags) {
        // Detectors are tried in this array order and the first qualifying result wins, so a tag
        // accepted by two detectors is handled by the earlier one.
        NfcDynamicTagDetector[] detectors = {
                new PedometerAm500NDetector(), new PedometerEx950Detector(), new PedometerFs500ADetector(),
                new PedometerFs700Detector(), new PedometerFs720Detector(), new PedometerFs750Detector(),
                new PedometerJp700Detector(), new PedometerMi700Detector(), new PedometerMtn200Detector(),
                new PedometerMtn210Detector(), new PedometerTh450Detector(), new PedometerUw101NfcDetector(),
                new PedometerUw201NfcDetector(), new SleepMonitorFs760Detector()};
        // Only runtime exceptions are caught, and the try wraps the whole loop. A throw from any
        // detector or from the conversion ends the read with code 2 instead of moving to the next
        // detector. An empty tags array also throws here and gives code 2.
        try {
            for (NfcDynamicTagDetector detector : detectors) {
                // a detector returns its device with the data read, or the plain tag for another model
                NfcTag device = detector.detect(tags[0]);
                // Both checks are needed: the step data comes from the StepDataProvider view,
                // while the conversion also needs the NfcDevice view of the same object. A plain
                // tag passes neither check, and the loop continues.
                if (device instanceof StepDataProvider && device instanceof NfcDevice) {
                    LOG.debug("Detected {}", device.getClass().getSimpleName());
                    // Sent from the background thread before the data is fetched, so the receiver
                    // learns a supported device was found even if the read then fails with code 2.
                    receiver.send(5, null);
                    PedometerData[] data = ((StepDataProvider) device).getStepData();
                    if (data == null) {
                        LOG.warn("No step data read from {}", device.getClass().getSimpleName());
                        return 2;
                    }
                    // Stored in the field rather than returned, because onPostExecute attaches
                    // this list to the result bundle on the UI thread.
                    measurements.addAll(MdcDevSpecProfileVndAitStepcounter.createFromSonyLibData(data, (NfcDevice) device));
                    return 3;
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Reading the FeliCa tag failed", e);
            return 2;
        }
        LOG.info("No detector knows this FeliCa tag");
        return 4;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        Bundle result = new Bundle();
        // resultCode is unboxed here. For every code other than 3 the bundle still goes out, but
        // empty rather than null.
        if (resultCode == 3) {
            result.putParcelableArrayList(EXTRA_RESULT_MEASUREMENT, measurements);
        }
        receiver.send(resultCode, result);
    }
}

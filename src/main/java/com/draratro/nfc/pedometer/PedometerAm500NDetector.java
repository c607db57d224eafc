package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for {@link PedometerAm500N} devices.
 */
public class PedometerAm500NDetector extends NfcDynamicTagDetector {

    private int mode = 1;

    
    /**
     * Initializes the detector. Handling of
     * {@link PedometerAm500N} devices will be performed in
     * {@link #detect(NfcTag)}.
     * The step data will be read by default for each detected device.
     */
    public PedometerAm500NDetector() {
        this(1);
    }

    /**
     * @param detectionMode 1 = detection with step data mode,
     *                      2 = detection with daily data mode
     */
    public PedometerAm500NDetector(int detectionMode) {
        // Only 1 and 2 trigger a read in detect. Any other value returns the device without
        // reading data.
        mode = detectionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getTagClass() {
        return PedometerAm500N.class;
    }

    /**
     * {@inheritDoc}
     * Returns the detected device as {@link PedometerAm500N} object.
     */
    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcUtil.log("PedometerAm500NDetector", "detect");
        // use default detection and parsing
        NfcDynamicTag rawTag = (NfcDynamicTag) super.detect(tag);

        // A null from the default detection is passed on without any device handling.
        if (rawTag == null) {
            return null;
        }

        // handling of PedometerAm500N devices
        if (matchIdm(rawTag, PedometerAm500N.IDM_MATCH)) {
            PedometerAm500N device = new PedometerAm500N(rawTag);
            initTag(device);
            // Read failures are only logged. The device is still returned, so its data may not
            // have been read.
            try {
                if (mode == 1) {
                    device.readStepData();
                } else if (mode == 2){
                    device.readDailyData();
                }
            } catch (NfcTagException e) {
                NfcUtil.log("PedometerAm500NDetector", "Error:" + e);
            }
            return device;
        }

        // unknown device --> return default object
        return rawTag;
    }
}

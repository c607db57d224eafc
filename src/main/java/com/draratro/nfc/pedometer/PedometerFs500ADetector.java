package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for {@link PedometerFs500A} devices.
 */
public class PedometerFs500ADetector extends NfcDynamicTagDetector {

    private int mode = 1;

    
    /**
     * Initializes the detector. Handling of
     * {@link PedometerFs500A} devices will be performed in
     * {@link #detect(NfcTag)}.
     * The step data will be read by default for each detected device.
     */
    public PedometerFs500ADetector() {
        this(1);
    }

    /**
     * @param detectionMode 1 = detection with step data mode,
     *                      other values = detection without reading data
     */
    public PedometerFs500ADetector(int detectionMode) {
        // Only 1 triggers a read in detect. Any other value returns the device without reading
        // data.
        mode = detectionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getTagClass() {
        return PedometerFs500A.class;
    }

    /**
     * {@inheritDoc}
     * Returns the detected device as {@link PedometerFs500A} object.
     */
    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcUtil.log("PedometerFs500ADetector", "detect");
        // use default detection and parsing
        NfcDynamicTag rawTag = (NfcDynamicTag) super.detect(tag);

        // A null from the default detection is passed on without any device handling.
        if (rawTag == null) {
            return null;
        }

        // handling of PedometerFs500A devices
        if (matchIdm(rawTag, PedometerFs500A.IDM_MATCH)) {
            PedometerFs500A device = new PedometerFs500A(rawTag);
            initTag(device);
            if (mode == 1) {
                // Read failures are only logged. The device is still returned, so its data may not
                // have been read.
                try {
                    device.readStepData();
                } catch (NfcTagException e) {
                    NfcUtil.log("PedometerFs500ADetector", "Error:" + e);
                }
            }
            return device;
        }

        // unknown device --> return default object
        return rawTag;
    }
}

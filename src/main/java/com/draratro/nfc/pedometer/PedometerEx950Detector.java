package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for {@link PedometerEx950} devices.
 */
public class PedometerEx950Detector extends NfcDynamicTagDetector {

    private int mode = 1;

    
    /**
     * Initializes the detector. Handling of
     * {@link PedometerEx950} devices will be performed in
     * {@link #detect(NfcTag)}.
     * The step data will be read by default for each detected device.
     */
    public PedometerEx950Detector() {
        this(1);
    }

    /**
     * @param detectionMode 1 = detection with step data mode,
     *                      other values = detection without reading data
     */
    public PedometerEx950Detector(int detectionMode) {
        // Only 1 triggers a read in detect. Any other value returns the device without reading
        // data.
        mode = detectionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getTagClass() {
        return PedometerEx950.class;
    }

    /**
     * {@inheritDoc}
     * Returns the detected device as {@link PedometerEx950} object.
     */
    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcUtil.log("PedometerEx950Detector", "detect");
        // use default detection and parsing
        NfcDynamicTag rawTag = (NfcDynamicTag) super.detect(tag);

        // A null from the default detection is passed on without any device handling.
        if (rawTag == null) {
            return null;
        }

        // handling of PedometerEx950 devices
        if (matchIdm(rawTag, PedometerEx950.IDM_MATCH)) {
            PedometerEx950 device = new PedometerEx950(rawTag);
            initTag(device);
            if (mode == 1) {
                // Read failures are only logged. The device is still returned, so its data may not
                // have been read.
                try {
                    device.readStepData();
                } catch (NfcTagException e) {
                    NfcUtil.log("PedometerEx950Detector", "Error:" + e);
                }
            }
            return device;
        }

        // unknown device --> return default object
        return rawTag;
    }
}

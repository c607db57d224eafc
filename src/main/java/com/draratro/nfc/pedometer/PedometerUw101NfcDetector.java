package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for PedometerUw101Nfc. <br>
 * By default the step data is read when the pedometer is detected.
 *
 */
public class PedometerUw101NfcDetector extends NfcDynamicTagDetector {

	/**
	 * 1 reads the step data on detection; any other value reads nothing.
	 */
	private int readMode = 1;

	/**
	 * Create a PedometerUw101NfcDetector that reads the step data on detection.
	 */
	public PedometerUw101NfcDetector() {
		this(1);
	}

	/**
	 * Create a PedometerUw101NfcDetector with the given read mode.
	 * 
	 * @param readMode
	 *            - 1: the step data is read on detection. Any other value: nothing is read.
	 * 
	 */
	public PedometerUw101NfcDetector(final int readMode) {
		this.readMode = readMode;
	}

	@Override
	protected Class getTagClass() {
		return PedometerUw101Nfc.class;
	}

	@Override
	protected NfcTag detect(final NfcTag tag) {

		NfcUtil.log("PedometerUw101NfcDetector", "detect");

		// A null result from the base detector is passed on unchanged.
		final NfcDynamicTag result = (NfcDynamicTag)super.detect(tag);
        if (result == null) {
        	return null;
        }

        // Either of two IDm patterns identifies this pedometer. Both lead to the same wrapper.
        if (matchIdm(result, PedometerUw101Nfc.IDM_MATCH_SI)
                || matchIdm(result, PedometerUw101Nfc.IDM_MATCH_FPS)) {
            final PedometerUw101Nfc pedometer = new PedometerUw101Nfc(result);
            initTag(pedometer);
            // The try is entered only when a read happens. A failure is logged and the pedometer
            // is still returned.
            if (readMode == 1) {
                try {
                    pedometer.readStepData();
                } catch (NfcTagException e) {
                    NfcUtil.log("PedometerUw101NfcDetector", "Error:" + e);
                }
            }
            return pedometer;
        }

        return result;
	}
}

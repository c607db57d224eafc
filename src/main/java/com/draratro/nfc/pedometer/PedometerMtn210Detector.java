package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for PedometerMtn210. <br>
 * By default the step data is read when the pedometer is detected.
 */
public class PedometerMtn210Detector extends NfcDynamicTagDetector {

	/**
	 * 1 reads the step data on detection; any other value reads nothing.
	 */
	private int readMode = 1;

	/**
	 * Create a PedometerMtn210Detector that reads the step data on detection.
	 */
	public PedometerMtn210Detector() {
		this(1);
	}

	/**
	 * Create a PedometerMtn210Detector with the given read mode.
	 * 
	 * @param readMode - 1: the step data is read on detection. Any other value: nothing is read.
	 */
	public PedometerMtn210Detector(final int readMode) {
		this.readMode = readMode;
	}

	@Override
	protected Class getTagClass() {
		return PedometerMtn210.class;
	}

	@Override
	protected NfcTag detect(final NfcTag tag) {

		NfcUtil.log("PedometerMtn210Detector", "detect");

        // A null result from the base detector is passed on unchanged.
        final NfcDynamicTag result = (NfcDynamicTag)super.detect(tag);
        if (result == null) {
        	return null;
        }
        
		// Only tags whose IDm matches are wrapped. Any other tag is returned as the plain dynamic
		// tag.
		if (matchIdm(result, PedometerMtn210.IDM_MATCH)) {
			final PedometerMtn210 pedometer = new PedometerMtn210(result);
			
			// Setup happens before any read from the pedometer.
			initTag(pedometer);
			
			// A failed read is only logged. The pedometer is still returned.
			try {
				if (readMode == 1) {
					pedometer.readStepData();
				}
			} catch (NfcTagException e) {
				NfcUtil.log("PedometerMtn210Detector", "Error:" + e);
			}
			return pedometer;
		}

		return result;
	}
}

package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for PedometerTh450. <br>
 * By default the step data is read when the pedometer is detected.
 */
public class PedometerTh450Detector extends NfcDynamicTagDetector {
	/**
	 * 1 reads the step data, 2 reads the device information, and any other value reads nothing.
	 */
	private int readMode = 1;

	/**
	 * Create a PedometerTh450Detector that reads the step data on detection.
	 */
	public PedometerTh450Detector() {
		this(1);
	}

	/**
	 * Create a PedometerTh450Detector with the given read mode.
	 * 
	 * @param readMode
	 *            - 1: the step data is read on detection. 2: the device
	 *            information is read on detection. Any other value: nothing is read.
	 */
	public PedometerTh450Detector(final int readMode) {
		this.readMode = readMode;
	}

	@Override
	protected Class getTagClass() {
		return PedometerTh450.class;
	}
	
	@Override
	protected NfcTag detect(final NfcTag tag) {

		NfcUtil.log("PedometerTh450Detector", "detect");

		// A null result from the base detector is passed on unchanged.
		final NfcDynamicTag result = (NfcDynamicTag)super.detect(tag);
        if (result == null) {
        	return null;
        }
        
		// Tags that do not match keep the plain dynamic tag type.
		if (matchIdm(result, PedometerTh450.IDM_MATCH)) {
			final PedometerTh450 pedometer = new PedometerTh450(result);

			initTag(pedometer);
			
			try {
				// At most one read runs per detection, chosen by readMode.
				if (readMode == 1) {
					pedometer.readStepData();
				} else if (readMode == 2) {
                    pedometer.readDeviceInfo();
                }
			} catch (NfcTagException e) {
				NfcUtil.log("PedometerTh450Detector", "Error:" + e);
			}
	        return pedometer;
		}
		
		return result;
	}
}

package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for SleepMonitorFs760. <br>
 * By default the step data is read when the device is detected.
 */
public class SleepMonitorFs760Detector extends NfcDynamicTagDetector {

	/**
	 * 1 reads the step data on detection; any other value reads nothing.
	 */
	private int readMode = 1;

	/**
	 * Create a SleepMonitorFs760Detector that reads the step data on detection.
	 */
	public SleepMonitorFs760Detector() {
		this(1);
	}

	/**
	 * Create a SleepMonitorFs760Detector with the given read mode.
	 * 
	 * @param readMode
	 *            - 1: the step data is read on detection. Any other value: nothing is read.
	 *
	 */
	public SleepMonitorFs760Detector(final int readMode) {
		this.readMode = readMode;
	}

	@Override
	protected Class getTagClass() {
		return SleepMonitorFs760.class;
	}

	@Override
	protected NfcTag detect(final NfcTag tag) {

		NfcUtil.log("SleepMonitorFs760Detector", "detect");

        // A null result from the base detector is passed on unchanged.
        final NfcDynamicTag result = (NfcDynamicTag)super.detect(tag);
        if (result == null) {
        	return null;
        }
        
		// Only tags whose IDm matches are wrapped. Any other tag is returned as the plain dynamic
		// tag.
		if (matchIdm(result, SleepMonitorFs760.IDM_MATCH)) {
			final SleepMonitorFs760 pedometer = new SleepMonitorFs760(result);
			
			initTag(pedometer);
			
			// A failed read is only logged, so the caller still gets the device.
			try {
				if (readMode == 1) {
					pedometer.readStepData();
				}
			} catch (NfcTagException e) {
				NfcUtil.log("SleepMonitorFs760Detector", "Error:" + e);
			}
			return pedometer;
		}

		return result;
	}
}

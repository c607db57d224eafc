package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector class for PedometerUw201Nfc. <br>
 * By default the step data is read when the pedometer is detected.
 *
 */
public class PedometerUw201NfcDetector extends NfcDynamicTagDetector {

	/**
	 * Selects which single read runs on detection. Modes 1 to 5 are described on the constructor.
	 */
	private int readMode = 1;

	/**
	 * Create a PedometerUw201NfcDetector that reads the step data on detection.
	 */
	public PedometerUw201NfcDetector() {
		this(1);
	}

	/**
	 * Create a PedometerUw201NfcDetector with the given read mode.
	 * 
	 * @param readMode
	 *            - 1: read the step data.
	 *            - 2: read the daily data.
	 *            - 3: read the hourly data with range 1.
	 *            - 4: read the hourly data with range 8.
	 *            - 5: read the long daily data.
	 *            Any other value: nothing is read.
	 * 
	 */
	public PedometerUw201NfcDetector(final int readMode) {
		this.readMode = readMode;
	}

	@Override
	protected Class getTagClass() {
		return PedometerUw201Nfc.class;
	}

	@Override
	protected NfcTag detect(final NfcTag tag) {

		NfcUtil.log("PedometerUw201NfcDetector", "detect");

		// A null result from the base detector is passed on unchanged.
		final NfcDynamicTag result = (NfcDynamicTag)super.detect(tag);
        if (result == null) {
        	return null;
        }
        
		// Tags that do not match keep the plain dynamic tag type.
		if (matchIdm(result, PedometerUw201Nfc.IDM_MATCH)) {
			final PedometerUw201Nfc pedometer = new PedometerUw201Nfc(result);
			
			initTag(pedometer);
			
			try {
                if (readMode == 1) {
                    pedometer.readStepData();
                } else if (readMode == 2) {
                    pedometer.readDailyData();
                } else if (readMode == 3) {
                    // Modes 3 and 4 differ only in the range passed, 1 versus 8.
                    pedometer.readHourlyData(1);
                } else if (readMode == 4) {
                    pedometer.readHourlyData(8);
                } else if (readMode == 5) {
                	// The two fields are declared below. Field initializers run before any
                	// constructor body, so they already hold 91 and false here.
                	pedometer.readLongDailyData(longDailyDays, longDailyFlag);
                }
			} catch (NfcTagException e) {
				NfcUtil.log("PedometerUw201NfcDetector", "Error:" + e);
			}
			return pedometer;
		}

		return result;
	}
	
	// Arguments passed to readLongDailyData in read mode 5
	private int longDailyDays = 91;
	/**
	 * Nothing in this class reassigns these fields, so mode 5 always uses 91 and false.
	 */
	private boolean longDailyFlag = false;

}

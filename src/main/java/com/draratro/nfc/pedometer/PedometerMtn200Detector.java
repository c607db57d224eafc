package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector for PedometerMtn200 tags.
 */
public class PedometerMtn200Detector extends NfcDynamicTagDetector{
    private int mode = 1;

    private int param; //10 to 91 for mode 3, 1 to 8 for mode 4

    /**
     * Creates a detector for PedometerMtn200 tags that reads the raw step count.
     */
    public PedometerMtn200Detector() {
        // Param 0 is accepted here because only modes 3 and 4 check their range.
        this(1, 0);
    }

    /**
     * Creates a detector for PedometerMtn200 tags that reads the data selected by the mode.
     * Available modes are below;<br>
     *<ul>
     * <li>1: reads the raw step count.
     * <li>2: reads the daily step count.
     * <li>3: reads the long daily step count.
     * <li>4: reads the hourly step count.
     * </ul>
     * @param mode Detector operation mode
     * @param param Detector param for the long daily and hourly modes
     *<ul>
     * <li>mode 3: value passed to readLongDailyData, from 10 to 91
     * <li>mode 4: value passed to readHourlyData, from 1 to 8
     * </ul>
     * @throws IllegalArgumentException if param is out of range for mode 3 or 4
     */
    public PedometerMtn200Detector(int mode, int param) throws IllegalArgumentException{
        // Ranges are checked only for modes 3 and 4; modes 1, 2 and unknown modes accept any param
        // and never use it.
        if(mode == 3 && (param < 10 || param > 91)){
            throw new IllegalArgumentException();
        } else if(mode == 4 && (param < 1 || param > 8)) {
            throw new IllegalArgumentException();
        }
        // Fields are set only after the checks pass, so a rejected call creates no detector.
        this.mode = mode;
        this.param = param;
    }

    @Override
    protected Class getTagClass()
    {
        return PedometerMtn200.class;
    }

    @Override
    protected NfcTag detect(NfcTag nfcTag)
    {
        NfcUtil.log("PedometerMtn200Detector", "detect");
        PedometerMtn200 pedometermtn200 = null;
        NfcDynamicTag tag = (NfcDynamicTag)super.detect(nfcTag);
        // A null from the base detector is passed straight back to the caller.
        if(tag == null)
            return tag;
        if(NfcDynamicTagDetector.matchIdm(tag, PedometerMtn200.IDM_MATCH))
        {
            pedometermtn200 = new PedometerMtn200(tag);
            initTag(pedometermtn200);
            try
            {
                // Mode 3 passes param to readLongDailyData and mode 4 to readHourlyData; any other
                // mode reads nothing.
                if(mode == 1)
                    pedometermtn200.readStepData();
                else if(mode == 2)
                    pedometermtn200.readDailyData();
                else if(mode == 3)
                pedometermtn200.readLongDailyData(param);
                else if(mode == 4)
                    pedometermtn200.readHourlyData(param);
            }
            catch(NfcTagException nfctagexception)
            {
                // Read failures are only logged, and the wrapped tag is still returned.
                NfcUtil.log("PedometerMtn200Detector", (new StringBuilder()).append("Error:").append(nfctagexception).toString());
            }
            return pedometermtn200;
        } else
        {
            return tag;
        }
    }
}

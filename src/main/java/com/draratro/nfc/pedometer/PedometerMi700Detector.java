package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector for PedometerMi700 tags.
 */
public class PedometerMi700Detector extends NfcDynamicTagDetector
{
    private int mode = 1;
    /**
     * The long daily mode always reads this many days without history, since no method here
     * changes either value.
     */
    private int days = 91;
    private boolean withHistory = false;

    /**
     * Creates a detector for PedometerMi700 tags that reads the raw step count.
     */
    public PedometerMi700Detector()
    {
        this(1);
    }

    /**
     * Creates a detector for PedometerMi700 tags that reads the data selected by the mode.
     *Available modes are below;<br>
     *<ul>
     * <li>1: reads the raw step count.
     * <li>2: reads the daily step count.
     * <li>3: reads the hourly step count with unit 1.
     * <li>4: reads the hourly step count with unit 8.
     * <li>5: reads the long daily step count.
     * </ul>
     * @param mode Detector operation mode
     */
    public PedometerMi700Detector(int mode) { this.mode = mode; }

    @Override
    protected Class getTagClass()
    {
        return PedometerMi700.class;
    }

    @Override
    protected NfcTag detect(NfcTag nfcTag)
    {
        NfcUtil.log("PedometerMi700Detector", "detect");
        PedometerMi700 pedometermi700 = null;
        // A null from the base detector is passed straight back to the caller.
        NfcDynamicTag tag = (NfcDynamicTag)super.detect(nfcTag);
        if(tag == null)
            return tag;
        // Tags whose IDm does not match are returned unchanged as plain dynamic tags.
        if(NfcDynamicTagDetector.matchIdm(tag, PedometerMi700.IDM_MATCH))
        {
            pedometermi700 = new PedometerMi700(tag);
            initTag(pedometermi700);
            try
            {
                // Any mode outside 1 to 5 reads nothing but still returns the wrapped tag.
                if(mode == 1)
                    pedometermi700.readStepData();
                else if(mode == 2)
                    pedometermi700.readDailyData();
                else if(mode == 3)
                    pedometermi700.readHourlyData(1);
                else if(mode == 4)
                    pedometermi700.readHourlyData(8);
                else if(mode == 5)
                    pedometermi700.readLongDailyData(days, withHistory);
            }
            catch(NfcTagException nfctagexception)
            {
                // A failed read is only logged and the wrapped tag is still returned, so the
                // return value alone does not show that the read failed.
                NfcUtil.log("PedometerMi700Detector", (new StringBuilder()).append("Error:").append(nfctagexception).toString());
            }
            return pedometermi700;
        } else
        {
            return tag;
        }
    }
}

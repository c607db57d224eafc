package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector for PedometerFs720 tags.
 */
public class PedometerFs720Detector extends NfcDynamicTagDetector
{
    private int mode;

    /**
     * Creates a detector for PedometerFs720 tags that reads the raw step count.
     */
    public PedometerFs720Detector()
    {
        this(1);
    }

    /**
     * Creates a detector for PedometerFs720 tags that reads the data selected by the mode.
     * Available modes are below;<br>
     *<ul>
     * <li>1: reads the raw step count.
     * </ul>
     * @param mode Detector operation mode
     */
    public PedometerFs720Detector(int mode)
    {
        this.mode = 1;
        // Modes other than 1 make detect return the wrapped tag without reading any data.
        this.mode = mode;
    }

    @Override
    protected Class getTagClass()
    {
        return PedometerFs720.class;
    }

    @Override
    protected NfcTag detect(NfcTag nfcTag)
    {
        NfcUtil.log("PedometerFs720Detector", "detect");
        PedometerFs720 pedometerfs720 = null;
        NfcDynamicTag nfcDynamicTag = (NfcDynamicTag)super.detect(nfcTag);
        // A null from the base detector is returned straight to the caller.
        if(nfcDynamicTag == null)
            return nfcDynamicTag;
        // Only a matching IDm wraps the tag; other tags come back unchanged.
        if(matchIdm(nfcDynamicTag, PedometerFs720.IDM_MATCH))
        {
            pedometerfs720 = new PedometerFs720(nfcDynamicTag);
            initTag(pedometerfs720);
            try
            {
                if(mode == 1)
                    pedometerfs720.readStepData();
            }
            catch(NfcTagException nfctagexception)
            {
                // Read failures are only logged, and the wrapped tag is still returned.
                NfcUtil.log("PedometerFs720Detector", (new StringBuilder()).append("Error:").append(nfctagexception).toString());
            }
            return pedometerfs720;
        } else
        {
            return nfcDynamicTag;
        }
    }

}

package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

/**
 * Detector for PedometerJp700 tags.
 */
public class PedometerJp700Detector extends NfcDynamicTagDetector
{
    private int mode;

    /**
     * Creates a detector for PedometerJp700 tags that reads the raw step count.
     */
    public PedometerJp700Detector()
    {
        this(1);
    }

    /**
     * Creates a detector for PedometerJp700 tags that reads the data selected by the mode.
     *Available modes are below;<br>
     *<ul>
     * <li>1: reads the raw step count.
     * </ul>
     * @param mode Detector operation mode
     */
    public PedometerJp700Detector(int mode)
    {
        this.mode = 1;
        // Modes other than 1 make detect return the wrapped tag without reading any data.
        this.mode = mode;
    }

    @Override
    protected Class getTagClass()
    {
        return PedometerJp700.class;
    }

    @Override
    protected NfcTag detect(NfcTag nfcTag)
    {
        NfcUtil.log("PedometerJp700Detector", "detect");
        PedometerJp700 pedometerjp700 = null;
        NfcDynamicTag nfcDynamicTag = (NfcDynamicTag)super.detect(nfcTag);
        // A null from the base detector is returned straight to the caller.
        if(nfcDynamicTag == null)
            return nfcDynamicTag;
        // A match on any one of the three IDm patterns yields a PedometerJp700; other tags come
        // back unchanged.
        if(matchIdm(nfcDynamicTag, PedometerJp700.IDM_MATCH_J) || matchIdm(nfcDynamicTag, PedometerJp700.IDM_MATCH_E) || matchIdm(nfcDynamicTag, PedometerJp700.IDM_MATCH_U))
        {
            pedometerjp700 = new PedometerJp700(nfcDynamicTag);
            initTag(pedometerjp700);
            try
            {
                if(mode == 1)
                    pedometerjp700.readStepData();
            }
            catch(NfcTagException nfctagexception)
            {
                // Read failures are only logged, and the wrapped tag is still returned.
                NfcUtil.log("PedometerJp700Detector", (new StringBuilder()).append("Error:").append(nfctagexception).toString());
            }
            return pedometerjp700;
        } else
        {
            return nfcDynamicTag;
        }
    }

}

/*
 * Consumes NFC intents without acting on them. Each intent is handled on the IntentService worker
 * thread, logged together with the caller named in its extra, or UNKNOWN when that extra is
 * absent, and recorded as an analytics event that carries the caller.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.app.IntentService;
import android.content.Intent;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ngc3842Service extends IntentService
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Ngc3842Service.class);


    public Ngc3842Service()
    {
        super(Ngc3842Service.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String caller = "UNKNOWN";

        if (intent.hasExtra("at.ac.valvorix.diabcare.nfc2.Ngc3842Service.EXTRA_CALLER"))
            caller = intent.getStringExtra("at.ac.valvorix.diabcare.nfc2.Ngc3842Service.EXTRA_CALLER");

        LOGGER.info("Nfc intent swallowed in '{}': " + intent, caller);

        PiwikAnalytics.trackEventWithValue("NdefReader", "NdefSwallow", caller);

        // no further action on this intent
    }
}

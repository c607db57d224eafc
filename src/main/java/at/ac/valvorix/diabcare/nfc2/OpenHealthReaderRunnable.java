/*
 * Creates an OpenHealthServiceLibReader for the activity, with a MCeslIntegrationLibReaderReceiver
 * on a new Handler, and installs it as the activity's active reader. It then executes that reader
 * with the stored MAC address. The cast relies on activeReader holding the reader just set.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.os.Handler;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader;

class OpenHealthReaderRunnable implements Runnable
{

    OpenHealthReaderRunnable(NFCAwareActivity owner, NFCAwareActivity activity, String mac) {
        this.owner = owner;
        this.activity = activity;
        this.mac = mac;
    }

    final NFCAwareActivity owner;
    final NFCAwareActivity activity;
    final String mac;

    @Override
    public void run()
    {
        activity.setActiveReader(
                new OpenHealthServiceLibReader(
                        activity,
                        new NFCAwareActivity.MCeslIntegrationLibReaderReceiver(activity, new Handler())));
        ((OpenHealthServiceLibReader) activity.activeReader).execute(mac);
    }
}

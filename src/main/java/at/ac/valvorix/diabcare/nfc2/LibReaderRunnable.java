/*
 * Creates a SeldevoReaderTask for the activity, with a SeldevoResultReceiver on a new Handler, and
 * installs it as the activity's active reader. It then executes that reader with the stored MAC
 * address.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.os.Handler;

import seldevo.bluetooth.SeldevoReaderTask;

class LibReaderRunnable implements Runnable
{

    LibReaderRunnable(NFCAwareActivity owner, NFCAwareActivity activity, String mac) {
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
        // The cast below reads activeReader back, so it relies on setActiveReader storing this
        // SeldevoReaderTask there.
        activity.setActiveReader(
                new SeldevoReaderTask(
                        activity,
                        new NFCAwareActivity.SeldevoResultReceiver(activity, new Handler())));
        ((SeldevoReaderTask) activity.activeReader).execute(mac);
    }
}

/*
 * Runs when the user declines to enable Bluetooth. It logs that the out-of-band record won't be
 * processed and sets the activity's nfcBusy flag to false.
 */
package at.ac.valvorix.diabcare.nfc2;

class BtDeclinedRunnable implements Runnable
{

    BtDeclinedRunnable(NFCAwareActivity.LegacyKitResultReceiver holder) {
        this.holder = holder;
    }

    final NFCAwareActivity.LegacyKitResultReceiver holder;


    @Override
    public void run()
    {
        NFCAwareActivity.LOG.warn("User has decided NOT to enable BT - won't process this OOB");
        holder.activity.nfcBusy = false;
    }
}

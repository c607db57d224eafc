package at.ac.valvorix.diabcare.nfc2;

import at.ac.valvorix.blereader.ble.AsyncTaskBleReader;

/**
 * The pending bleReader is cleared only after execute succeeds, so a failed launch keeps it.
 * activeReader must be an AsyncTaskBleReader.
 */
class BleReaderRunnable implements Runnable
{

    final NFCAwareActivity activity;


    BleReaderRunnable(NFCAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        NFCAwareActivity.LOG.debug("executing reader {}", activity.activeReader);

        try
        {
            ((AsyncTaskBleReader) activity.activeReader).execute(activity.bleReader);
            activity.bleReader = null;
            NFCAwareActivity.LOG.debug("BLE Device reader has been launched (and pending cleared)");
        }
        catch (IllegalStateException e)
        {
            NFCAwareActivity.LOG.error("Cannot start the BLE reader: ", e);
        }
    }
}

package at.ac.valvorix.diabcare.nfc2;

import at.ac.valvorix.blereader.ble.AsyncBleReader;

/**
 * The pending bleReader is cleared only after execute succeeds, so a failed launch keeps it.
 * activeReader must be an AsyncBleReader.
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
        NFCAwareActivity.LOGGER.debug("executing reader {}", activity.activeReader);

        try
        {
            ((AsyncBleReader) activity.activeReader).execute(activity.bleReader);
            activity.bleReader = null;
            NFCAwareActivity.LOGGER.debug("BLE Device reader has been launched (and pending cleared)");
        }
        catch (IllegalStateException e)
        {
            NFCAwareActivity.LOGGER.error("Cannot start the BLE reader: ", e);
        }
    }
}

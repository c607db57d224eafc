/*
 * Starts the reader that matches an out-of-band record read from an NFC tag. Seldevo classic
 * records get a SeldevoReaderTask, and other classic Bluetooth records an
 * OpenHealthServiceLibReader; each is installed as the activity's active reader and executed with
 * the record's MAC address. BLE records go to startBleReader with hints built by the holder, but
 * only on API 19 or later with the BLE system feature. Otherwise nfcBusy is cleared and a
 * not-supported toast is shown.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.nfc.ndef.SeldevoOob;
import at.ac.valvorix.commons.droid.nfc.ndef.MimeTypeRecord;
import at.ac.valvorix.commons.droid.nfc.ndef.Oob;
import at.ac.valvorix.commons.droid.nfc.ndef.OobBle;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader;

import seldevo.bluetooth.SeldevoReaderTask;

class OobRecordRunnable implements Runnable {

    final NFCAwareActivity.LegacyKitResultReceiver holder;
    final MimeTypeRecord record;


    OobRecordRunnable(final NFCAwareActivity.LegacyKitResultReceiver holder, final MimeTypeRecord record) {
        this.holder = holder;
        this.record = record;
    }


    /**
     * SeldevoOob is tested before Oob, so a record matching both takes the Seldevo path. A record
     * of any other type does nothing here.
     */
    @Override
    public void run() {
        //unpacking tag
        if (record instanceof SeldevoOob) {
            NFCAwareActivity.LOG.debug("Handling seldevo BT classic OOB record");
            final SeldevoOob oob = (SeldevoOob) record;

            // setActiveReader must run before execute, because the execute line reads the task
            // back from activeReader by cast.
            holder.activity.setActiveReader(
                    new SeldevoReaderTask(
                            holder.activity,
                            new NFCAwareActivity.SeldevoResultReceiver(
                                    holder.activity,
                                    new Handler())));

            ((SeldevoReaderTask) holder.activity.activeReader).execute(oob.getMac());
        } else if (record instanceof Oob) {
            NFCAwareActivity.LOG.debug("Handling BT classic OOB record");
            final Oob oob = (Oob) record;
            holder.activity.setActiveReader(
                    new OpenHealthServiceLibReader(
                            holder.activity,
                            new NFCAwareActivity.MCeslIntegrationLibReaderReceiver(
                                    holder.activity, new Handler())));

            ((OpenHealthServiceLibReader) holder.activity.activeReader).execute(oob.getMac());
        } else if (record instanceof OobBle) {
            // BLE OOB

            NFCAwareActivity.LOG.debug("Handling BLE OOB record");
            // The || short-circuits. Example: on API 18 the SDK test alone rejects the record, and
            // the package manager is never queried.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    || (holder.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)) {
                NFCAwareActivity.LOG.error("BLE records are not supported - API lvl: " + Build.VERSION.SDK_INT);
                // This path starts no reader, so the busy flag is released here.
                holder.activity.nfcBusy = false;
                holder.activity.showNotSupportedToast();
            } else {
                NFCAwareActivity.LOG.debug("We are basically supporting BLE >= KIT_KAT && feature is available");
                final OobBle oob = (OobBle) record;

                // The analytics event is sent only after startBleReader returns, so only records
                // that reach the BLE reader are counted.
                holder.activity.startBleReader(oob.getMac(), holder.buildReaderHints(oob));

                //TRACKING
                PiwikAnalytics.trackEvent("BLEReader", "BLEReaderOOB");
            }
        }
    }
}

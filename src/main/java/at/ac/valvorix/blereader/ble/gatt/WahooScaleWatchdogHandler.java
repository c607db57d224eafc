/*
 * Watchdog handler for the Wahoo scale dialog. Message code 1 dismisses the dialog and then
 * notifies the parent reader's listeners with code 7. Every other code is only written to the
 * debug log.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.os.Handler;
import android.os.Message;

// Dismisses the dialog when the watchdog message arrives
class WahooScaleWatchdogHandler extends Handler {
    final S_00001901_0000_1000_8000_00805f9b34fb.WahooScaleDialog dialog;

    WahooScaleWatchdogHandler(S_00001901_0000_1000_8000_00805f9b34fb.WahooScaleDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void handleMessage(Message msg) {
        S_00001901_0000_1000_8000_00805f9b34fb.LOG.debug(".handleMsg: " + msg);
        if (msg.what == 1) {
            S_00001901_0000_1000_8000_00805f9b34fb.LOG.info("Our watchdog fell asleep - cancel everything.");
            dialog.dismiss();
            dialog.mReader.get().mParent.getReader().notifyListeners(7);
        }
    }
}

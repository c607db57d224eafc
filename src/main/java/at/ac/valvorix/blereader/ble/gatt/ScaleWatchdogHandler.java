/*
 * Watchdog handler for the scale dialog. On message code 1 it closes the dialog first and then has
 * the parent reader notify its listeners with code 7. Other codes are logged and otherwise
 * ignored.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.os.Handler;
import android.os.Message;

// Dismisses the dialog when the watchdog message arrives
class ScaleWatchdogHandler extends Handler {
    final S_0000181d_0000_1000_8000_00805f9b34fb.ScaleDialog dialog;

    ScaleWatchdogHandler(S_0000181d_0000_1000_8000_00805f9b34fb.ScaleDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void handleMessage(Message msg) {
        S_0000181d_0000_1000_8000_00805f9b34fb.lg.debug(".handleMsg: " + msg);
        if (msg.what == 1) {
            S_0000181d_0000_1000_8000_00805f9b34fb.lg.info("Our watchdog fell asleep - cancel everything.");
            dialog.dismiss();
            dialog.mReader.get().mParent.getReader().notifyListeners(7);
        }
    }
}

/*
 * Handler that tears down the AS80 dialog when its watchdog fires. A message whose what is 1
 * dismisses the dialog and then makes the parent reader notify its listeners with code 7. Any
 * other message is only logged.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.os.Handler;
import android.os.Message;

class BeurerAs80WatchdogHandler extends Handler {
    final S_0000fed0_494c_4f47_4943_544543480000.BeurerAS80Dialog dialog;

    BeurerAs80WatchdogHandler(S_0000fed0_494c_4f47_4943_544543480000.BeurerAS80Dialog dlg) {
        dialog = dlg;
    }

    @Override
    public void handleMessage(Message msg) {
        S_0000fed0_494c_4f47_4943_544543480000.LOG.debug(".handleMsg: " + msg);
        if (msg.what == 1) {
            S_0000fed0_494c_4f47_4943_544543480000.LOG.debug("handleMessage: Our watchdog fell asleep - cancel everything.");
            dialog.dismiss();
            dialog.mReader.get().mParent.getReader().notifyListeners(7);
        }
    }
}

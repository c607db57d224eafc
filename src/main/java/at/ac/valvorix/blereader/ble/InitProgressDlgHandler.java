/*
 * Acts on codes arriving as Messages on this Handler. Codes 203, 302 and 103 only release the bond
 * latch; 301 first reports events 3 and 4 for msg.obj with status 0 and cancels the task, then
 * does the same. Codes 204, 102, 201 and 101 fall through into a shared cancel path that stops an
 * unfinished scan, queues a GATT disconnect if a GATT exists, cancels the reader task and releases
 * the latch. Before that, 204 also notifies listeners with 20 and, like 102, shows an error
 * dialog. Codes 101, 102 and 103 match the result codes InitProgressDlg writes.
 */
package at.ac.valvorix.blereader.ble;

import android.os.Handler;
import android.os.Message;

class InitProgressDlgHandler extends Handler {
    final AsyncTaskBleReader reader;

    InitProgressDlgHandler(AsyncTaskBleReader reader) {
        this.reader = reader;
    }

    @Override
    public void handleMessage(Message msg) {
        AsyncTaskBleReader.LOG.debug("InitProgressDlgHandler msg: " + msg);
        super.handleMessage(msg);
        switch (msg.what) {
            case 301:
                reader.dispatchToListeners(3, msg.obj, 0);
                reader.dispatchToListeners(4, msg.obj, 0);
                reader.cancel(false);
                // fall through
            case 203:
            case 302:
            case 103: {
                if(reader.bondLatch != null) {
                    reader.bondLatch.countDown();
                }

                break;
            }
            case 204:
                AsyncTaskBleReader.LOG.debug("We need to redirect to BT classic scanner");
                reader.notifyListeners(20);
                // fall through
            case 102:
                // A device-type scan reports that no device was found; any other scan mode reports
                // a connection error.
                switch (reader.scanMode) {
                    case DEVICE_TYPE:
                        reader.showErrorDialog(ErrorDlg.DialogType.NO_DEVICE_FOUND);
                        break;
                    default:
                        reader.showErrorDialog(ErrorDlg.DialogType.CONNECTION);
                }
                // fall through
            case 201:
                AsyncTaskBleReader.LOG.debug("User cancelled the scanner dialog");
                // fall through
            case 101:
                AsyncTaskBleReader.LOG.debug("Connection init dialog has been cancelled");

                if (reader.scanFuture != null) {
                    if (!reader.scanFuture.isDone()) {
                        AsyncTaskBleReader.LOG.debug("Cancelling current BLE scan for device");
                        reader.scanFuture.cancel(true);
                    }
                } else {
                    AsyncTaskBleReader.LOG.warn("No future device to cancel");
                }

                if (null != reader.gatt) {
                    reader.gattCallback.addDisconnectOperation(reader.gatt);
                }

                AsyncTaskBleReader.LOG.debug("Cancel async task due to connection dialog cancel");
                reader.cancel(false);

                if(reader.bondLatch != null) {
                    reader.bondLatch.countDown();
                }
                break;
            default:
                break;
        }
    }
}

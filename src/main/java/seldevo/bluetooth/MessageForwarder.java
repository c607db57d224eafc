/*
 * Handler callback that copies each countdown message and passes the copy to the reader task as
 * progress, since the looper may recycle the original after dispatch.
 */
package seldevo.bluetooth;

import android.os.Handler;
import android.os.Message;

class MessageForwarder implements Handler.Callback {

    final SeldevoReaderTask task;

    MessageForwarder(SeldevoReaderTask task) {
        this.task = task;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Message copy = Message.obtain();
        copy.copyFrom(msg);
        task.publishMessage(copy);
        return true;
    }
}

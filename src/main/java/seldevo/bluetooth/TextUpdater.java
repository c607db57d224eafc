/*
 * Runnable posted to the UI thread that sets the task's status text from a string resource id.
 */
package seldevo.bluetooth;

class TextUpdater implements Runnable {

    final SeldevoReaderTask task;
    final int textResId;

    TextUpdater(SeldevoReaderTask task, int textResId) {
        this.task = task;
        this.textResId = textResId;
    }

    @Override
    public void run() {
        task.statusText.setText(textResId);
    }
}

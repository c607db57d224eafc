/*
 * Runnable that asks the reader behind the given task to advance its Wahoo progress dialog.
 */
package at.ac.valvorix.blereader.ble.gatt;

class WahooProgressRunnable implements Runnable {
    final S_00001901_0000_1000_8000_00805f9b34fb.CharacteristicChangedTask task;

    WahooProgressRunnable(S_00001901_0000_1000_8000_00805f9b34fb.CharacteristicChangedTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        // A null dialog field makes this run a no-op.
        if (task.reader.mWahooProgressDialog != null)
            task.reader.mWahooProgressDialog.progress();
    }
}

/*
 * Shows the register-and-open message in the reader's progress text, with a debug variant that
 * names the device; progressText and activity must be set on the reader.
 */
package at.ac.valvorix.commons.openhealth;

import app.bradatec.config.BuildInfo;

import at.ac.valvorix.herzmobil2.R;

class ShowReadingRunnable implements Runnable {

    final OpenHealthServiceLibReader reader;
    final String deviceName;

    ShowReadingRunnable(final OpenHealthServiceLibReader owner, final String deviceName) {
        this.reader = owner;
        this.deviceName = deviceName;
    }

    @Override
    public void run() {
        reader.progressText.setText(BuildInfo.debuggable
                ? reader.activity.getString(R.string.cha_dlg_device_read_register_open_hdp_debug, deviceName)
                : reader.activity.getString(R.string.cha_dlg_device_read_register_open_hdp));
    }
}

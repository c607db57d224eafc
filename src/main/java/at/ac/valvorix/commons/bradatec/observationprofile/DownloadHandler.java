/*
 * Handles the messages delivered to it during a profile download. Code 1 makes the factory
 * retrieve the profile by the task's id, and code 3 sends RC_ERROR with an empty bundle to the
 * task's receiver. Both cases then quit the looper, so the thread blocked in
 * ProfileDownloadTask.run can leave its loop.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import static at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.LOG;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DownloadHandler extends Handler {
    final ProfileDownloadTask task;
    final Looper looper;

    DownloadHandler (final ProfileDownloadTask task, final Looper looper) {
        this.task = task;
        this.looper = looper;
    }

    @Override
    public void handleMessage(Message inputMessage) {
        LOG.debug("Msg received: " + inputMessage);
        switch (inputMessage.what) {
            case 1: // profile downloaded
                LOG.info("We download the profile from the network");
                task.factory.retrieveProfiles(
                        new String[]{task.profileId}, null
                );
                // Quitting ends Looper.loop() in ProfileDownloadTask.run, which then removes its
                // thread from the registry; any other message code leaves the looper and thread
                // running.
                this.looper.quit();
                break;
            case 3: // network error
                LOG.error("We couldn't download the profile from the network");
                // send error code back to the receiver
                if (task.receiver != null) {
                    task.receiver.send(AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver.RC_ERROR, Bundle.EMPTY);
                }
                looper.quit();
                break;
        }
        super.handleMessage(inputMessage);
    }
}//DownloadHandler

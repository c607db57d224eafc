/*
 * Runs one profile download on its own thread. It prepares a looper for that thread and asks the
 * factory to download the profile with a DownloadHandler bound to that looper. It then blocks in
 * the loop until the handler quits it on success or error. Afterwards it removes its thread id
 * from the shared registry, synchronizing on the registry object.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import static at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.LOG;

import android.annotation.SuppressLint;
import android.os.Looper;

import at.ac.valvorix.commons.droid.util.NotifyingCollection;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver;

class ProfileDownloadTask implements Runnable {
    final ObservationProfileFactory factory;
    final ObservationProfileFactoryResultReceiver receiver;
    final String profileId;
    final NotifyingCollection threadRegistry;

    ProfileDownloadTask (final ObservationProfileFactory factory, final String profileId, final ObservationProfileFactoryResultReceiver receiver, final NotifyingCollection threadRegistry) {
        this.factory = factory;
        this.profileId = profileId;
        this.receiver = receiver;
        this.threadRegistry = threadRegistry;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        LOG.debug("Thread doDL: " + Thread.currentThread().getId());
        Looper.prepare(); // we can use a Handler in a background thread
        final Looper myLooper = Looper.myLooper();
        factory.downloadProfile(
                profileId,
                new DownloadHandler(this, myLooper)
        );
        // Blocks here and returns only after DownloadHandler calls quit for message code 1 or 3.
        Looper.loop();
        LOG.debug("Looper thread finished");
        synchronized (threadRegistry) {
            threadRegistry.remove(Thread.currentThread().getId());
        }
    }
}

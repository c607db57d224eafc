/*
 * Holds a factory and a result receiver fixed at construction; when run, it logs the receiver and
 * has the factory send RC_FINISH to it, so the notification can be handed around as a plain
 * Runnable.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import static at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.LOG;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory;

/**
 * Runs once the network threads are done and passes RC_FINISH to the receiver through the
 * factory.
 */
class NetworkWaitNotifier implements Runnable {
    final ObservationProfileFactory factory;
    final ObservationProfileFactory.ObservationProfileFactoryResultReceiver receiver;

    NetworkWaitNotifier (final ObservationProfileFactory factory, final ObservationProfileFactory.ObservationProfileFactoryResultReceiver receiver) {
        this.factory = factory;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        LOG.debug("Finished waiting for network threads - notify receiver: " + this.receiver);
        // The receiver is not checked for null here; the stored value is passed to sendResult as
        // given.
        this.factory.sendResult(this.receiver, ObservationProfileFactory.ObservationProfileFactoryResultReceiver.RC_FINISH);
    }
}

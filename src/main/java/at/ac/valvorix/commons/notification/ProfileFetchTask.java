/*
 * Asks the service's profile factory for one profile id and leaves result delivery to the given
 * ProfileResultReceiver. It reads service.profileFactory when run, so onHandleIntent must set it
 * first.
 */
package at.ac.valvorix.commons.notification;

class ProfileFetchTask implements Runnable {

    final CustomProfileDownloadService.ProfileResultReceiver receiver;
    final CustomProfileDownloadService service;

    ProfileFetchTask(CustomProfileDownloadService service,
            CustomProfileDownloadService.ProfileResultReceiver receiver) {
        this.service = service;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        CustomProfileDownloadService.log.debug("Retrieving profile from factory: " + String.valueOf(service.profileFactory));
        service.profileFactory.retrieveProfiles(new String[] { this.receiver.data.profile },
                this.receiver);
    }
}

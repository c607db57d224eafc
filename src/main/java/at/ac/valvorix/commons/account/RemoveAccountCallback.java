/*
 * Receives the result of one account removal, logs it, and counts down the latch shared through
 * the owning AccountRemovalTask.
 */
package at.ac.valvorix.commons.account;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

class RemoveAccountCallback implements AccountManagerCallback<Boolean> {

    final AccountRemovalTask task;

    RemoveAccountCallback(AccountRemovalTask task) {
        this.task = task;
    }

    @Override
    public void run(AccountManagerFuture<Boolean> future) {
        // getResult blocks until the removal is done and throws if the removal failed or was
        // cancelled; all three checked failures are only logged.
        try {
            BradatecRemoteAuthenticatorService.log.debug("Manager callback - account removed: " + future.getResult());
        } catch (OperationCanceledException oce) {
            BradatecRemoteAuthenticatorService.log.error("Couldn't remove account: " + oce);
        } catch (AuthenticatorException ae) {
            BradatecRemoteAuthenticatorService.log.error("Couldn't remove account: " + ae);
        } catch (IOException ioe) {
            BradatecRemoteAuthenticatorService.log.error("Couldn't remove account: " + ioe);
        }
        // Counted down outside the try, so a failed removal still counts toward the latch the
        // service waits on.
        task.latch.countDown();
    }
}

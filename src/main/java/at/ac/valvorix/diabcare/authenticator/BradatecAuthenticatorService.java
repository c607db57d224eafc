/*
 * Bound service that exposes a DiabmemoryAccount authenticator to the Android account framework
 * and also handles an action it sends to itself for temporarily hiding the missing-account hint.
 * suppressMissingAccountNotification sets a preference flag and schedules an alarm five minutes
 * ahead that starts this service with the clear action; onStartCommand then resets the flag. The
 * authenticator is created in onCreate and must exist before onBind returns its binder.
 */
package at.ac.valvorix.diabcare.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.diabcare.account.DiabmemoryAccount;

import org.slf4j.LoggerFactory;

public class BradatecAuthenticatorService extends Service
{
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(BradatecAuthenticatorService.class);

    /**
     * Action string prefixed with the simple class name, matched in onStartCommand to tell the
     * alarm's start apart from other starts.
     */
    private static final String ACTION_CLEAR_HIDE_MISSING_ACCOUNT_NOTIFICATION =
            BradatecAuthenticatorService.class.getSimpleName() + ".ACTION_CLEAR_HIDE_MISSING_ACCOUNT_NOTIFICATION";

    private AbstractAccountAuthenticator authenticator;


    /**
     * The hide flag stays set until the alarm fires; for example, now at 1000000 ms gives a target
     * of 1300000 ms, since 5*60*1000 is 300000.
     */
    public static void suppressMissingAccountNotification(Context context) {
        ApplicationConfigPreferences.setMissingAccountNoHint(true);

        Intent actionIntent = new Intent(context, BradatecAuthenticatorService.class);
        actionIntent.setAction(ACTION_CLEAR_HIDE_MISSING_ACCOUNT_NOTIFICATION);
        // Request code 0 and no flags, so repeated calls get the same PendingIntent and a later
        // alarm replaces the earlier one.
        PendingIntent pt = PendingIntent.getService(context, 0, actionIntent, 0);

        // set alarm with pending intent to clear the flag again
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long target = now + 5*60*1000; //5 min
        log.info("Ignoring missing account temporarily {} -> {}", now, target);
        // RTC uses wall-clock time and does not wake the device, so the reset may run later than
        // the target if the device is asleep.
        am.set(AlarmManager.RTC, target, pt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        log.trace("getBinder()...  returning the AccountAuthenticator binder for intent " + intent);
        // authenticator is set in onCreate, which the system runs before onBind.
        return authenticator.getIBinder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        log.trace("Authentication Service started.");
        authenticator = new DiabmemoryAccount(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        log.trace("Authentication Service stopped.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The null check covers restarts where the system delivers no intent; only the clear
        // action resets the flag.
        if (intent != null && ACTION_CLEAR_HIDE_MISSING_ACCOUNT_NOTIFICATION.equals(intent.getAction())) {
            log.info("Clearing missing user account notification hide flag in prefs");
            ApplicationConfigPreferences.setMissingAccountNoHint(false);
        }

        // Returns the base class's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}

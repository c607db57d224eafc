/*
 * Asks the user to confirm or decline a reset whose kind is given by the intent's action string,
 * naming a ResetType constant, for an event identified by the intent's data URI. onCreate shows
 * the matching description and marks the event as processing, except for an account reset with no
 * account present, which is confirmed at once. Declining, by button or back, starts
 * IgnoreEventTask and confirming starts EventConfirmTask; both record the event as DONE_OK and
 * cancel the type's notification where it has one. The confirmed action then runs: wipe app data
 * and kill the process, clear the account PIN and relaunch, or wipe accounts and start account
 * setup.
 */
package at.ac.valvorix.diabcare.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import at.ac.valvorix.commons.account.BradatecAuthenticatorActivity;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.account.AccountUtils.AccountStatus;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.diabcare.provider.EventContract;
import at.ac.valvorix.diabcare.provider.EventContract.EventStatus;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.sync.task.EventConfirmTask;
import app.bradatec.sync.task.IgnoreEventTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetConfirmationActivity extends Activity {

    private ResetType resetType;

    private static final Logger log = LoggerFactory.getLogger(ResetConfirmationActivity.class);

    private TextView descriptionView;

    private NotificationHelper notificationHelper;

    @Override
    public void onBackPressed() {
        // Back counts as a decline; raa_cancel already calls finish before the default back
        // handling runs.
        raa_cancel(null);
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PiwikAnalytics.init(this);
        // valueOf throws IllegalArgumentException when the action names no ResetType constant, and
        // NullPointerException when the action is null.
        resetType = ResetType.valueOf(getIntent().getAction());
        setContentView(R.layout.reset_confirmation);
        this.descriptionView = (TextView) findViewById(R.id.reset_description);
        this.notificationHelper = new NotificationHelper();
        switch (this.resetType) {
            case RESET_CONFIRMATION_APPLICATION:
                this.descriptionView.setText(R.string.reset_app_description);
                break;
            case RESET_CONFIRMATION_APP_ACCESS_PIN:
                this.descriptionView.setText(R.string.reset_aap_description);
                break;
            case RESET_CONFIRMATION_ACCOUNT:
                this.descriptionView.setText(R.string.reset_accounts_description);
                // With no account present there is nothing to ask, so the reset is confirmed
                // without waiting for the user and the activity finishes inside raa_ok.
                if (AccountStatus.NO_ACCOUNT.equals(AccountUtils.getAccountStatus(this))) {
                    raa_ok(null);
                }
                break;
        }

        final Uri resetEventUri = getIntent().getData();
        // Skipped when raa_ok above already confirmed the event and called finish.
        if (!isFinishing()) {
            EventContract.markProcessing(this, resetEventUri);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void raa_cancel(View view) {
        log.info("user cancelled action: " + this.resetType);
        PiwikAnalytics.trackEvent("Reset", this.resetType.toString() + "_DECLINE");
        // With a null data URI ignoreEvent does nothing, and the activity still finishes.
        ignoreEvent(getIntent().getData());
        finish();
    }

    public void raa_ok(View view) {
        log.info("user confirmed action " + this.resetType);
        // The event is confirmed before the action runs, because an application reset kills the
        // process and nothing after it would run.
        confirmEvent(getIntent().getData());
        PiwikAnalytics.trackEvent("Reset", this.resetType.toString() + "_CONFIRM");
        switch (resetType) {
            case RESET_CONFIRMATION_APPLICATION:
                deleteAppData();
                break;
            case RESET_CONFIRMATION_APP_ACCESS_PIN:
                removeAccountPin();
                break;
            case RESET_CONFIRMATION_ACCOUNT:
                AccountUtils.wipeAccounts(this);
                // Last case, so the missing break has no effect.
                setupNewAccount(getIntent().getData());
        }
        // For an application reset the process has already been killed before this line.
        finish();
    }

    private void confirmEvent(Uri eventId) {
        log.debug("Confirming event: {}", eventId);
        if (eventId != null) {
            new EventConfirmTask().execute(eventId);
            // Confirm and ignore both store DONE_OK; only the message text tells them apart.
            EventContract.setResult(eventId, EventStatus.DONE_OK,
                    "User accepted confirmation dialog");

            // An account reset maps to -1, so no notification is cancelled for it.
            int notificationId = notificationIdFor(this.resetType);
            if (notificationId > 0) {
                notificationHelper.cancelNotification(
                        StringUtils.md5(eventId.toString()),
                        notificationId);
            }
        }
    }

    private void ignoreEvent(Uri eventId) {
        log.debug("Ignoring event: " + eventId);
        if (eventId != null) {
            new IgnoreEventTask().execute(eventId);
            EventContract.setResult(eventId, EventStatus.DONE_OK,
                    "User cancelled reset activity");
            int notificationId = notificationIdFor(this.resetType);
            if (notificationId > 0) {
                notificationHelper.cancelNotification(
                        StringUtils.md5(eventId.toString()),
                        notificationId);
            }
        }
    }

    /**
     * Maps APPLICATION to the error notification and APP_ACCESS_PIN to the alert notification;
     * ACCOUNT falls to default and stays -1.
     */
    private int notificationIdFor(ResetType resetType) {
        int id = -1;
        switch (resetType) {
            case RESET_CONFIRMATION_APPLICATION:
                id = NotificationHelper.ERROR_NOTIFICATION_ID;
                break;
            case RESET_CONFIRMATION_APP_ACCESS_PIN:
                id = NotificationHelper.ALERT_NOTIFICATION_ID;
                break;
            default:
                break;
        }
        return id;
    }

    private void killApp() {
        log.debug("Killing myself");
        Process.killProcess(Process.myPid());
        // Normally never logged, since the process ends with the previous call.
        log.debug("Dead?");
    }

    private void setupNewAccount(Uri eventId) {
        log.debug("Setting up new account for event " + eventId);
        // The event URI travels as the intent data so the account setup screen knows which event
        // it belongs to.
        Intent intent = new Intent(this.getApplicationContext(), BradatecAuthenticatorActivity.class);
        intent.setData(eventId);
        startActivity(intent);
    }

    private void removeAccountPin() {
        log.debug("Will remove AAP from account");
        final AccountManager accountManager = AccountManager.get(this);
        Account account = AccountUtils.getAccount(this);
        // A null value clears the account_pin user data of the current account.
        accountManager.setUserData(account, "account_pin", null);
        log.debug("AAP removed from account - will re-start app: requesting new PIN (if enabled)");

        // Relaunching through the package's launch intent starts the app from its entry screen,
        // where a new PIN can be requested.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launchIntent);
    }

    private void deleteAppData() {
        log.debug("Will remove all app data");
        clearDataDirectory();
        // Files go first, then accounts, and the process is killed last, so no running component
        // keeps using the deleted data.
        AccountUtils.wipeAccounts(this);
        killApp();
    }

    private void clearDataDirectory() {
        File cacheDir = getCacheDir();
        log.info("Cache dir: {}", cacheDir.getAbsolutePath());
        // The parent of the cache directory is the app's data directory; every entry in it except
        // "lib" is deleted.
        File appDir = new File(cacheDir.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    File fileToDelete = new File(appDir, s);
                    deleteRecursively(fileToDelete);
                    log.info("**** File /data/data/APP_PACKAGE/{} DELETED ****", s);
                }
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
     * leaving the remaining entries in place; an emptied directory is then deleted itself.
     */
    private static boolean deleteRecursively(File f) {
        if (f != null && f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(f, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return f.delete();
    }

    /**
     * Constant names must match the intent action strings exactly, since onCreate resolves them
     * with valueOf.
     */
    public enum ResetType {
        RESET_CONFIRMATION_APPLICATION,
        RESET_CONFIRMATION_ACCOUNT,
        RESET_CONFIRMATION_APP_ACCESS_PIN
    }
}

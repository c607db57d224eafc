/*
 * Asks Play services to install or update the device's security provider without blocking, and
 * reacts to the result. installProvider hands a shared callback to ProviderInstaller. On success,
 * the callback records an analytics event. On a user-resolvable failure, it shows a recovery
 * dialog if the activity is still alive, or a system notification otherwise. Cancelling that
 * dialog starts the whole workflow again through ProviderRecoveryCancelListener.
 */
package app.crypto;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.lang.ref.WeakReference;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

import app.bradatec.config.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates play services security provider.<br>
 *
 */
public class SecurityProviderUpdater {
  private static final Logger LOG = LoggerFactory.getLogger(SecurityProviderUpdater.class);

  /**
   * A weak reference, so a pending asynchronous install does not keep the activity alive after it
   * is destroyed.
   */
  private final WeakReference<Activity> activityRef;
  private final ProviderInstallCallback installListener;

  private SecurityProviderUpdater(WeakReference<Activity> activityRef) {
    this.activityRef = activityRef;
    // The callback shares this same weak reference, so later dialogs target the activity given to
    // create.
    installListener = new ProviderInstallCallback(this.activityRef);
  }

  /**
   * Create an installer for the given activity.
   * @param activity activity in which the play services recovery dialog is shown.
   * @return SecurityProviderUpdater
   */
  public static SecurityProviderUpdater create(final Activity activity) {
    return new SecurityProviderUpdater(new WeakReference<>(activity));
  }

  /**
   * Install security provider update for play services.
   */
  public void installProvider() {
    LOG.debug("Updating security provider via play services...");
    // Returns at once; the result arrives later on installListener.
    ProviderInstaller.installIfNeededAsync(activityRef.get(), installListener);
  }

  /**
   * Callback for installation results
   *
   */
  static final class ProviderInstallCallback implements ProviderInstaller.ProviderInstallListener {
    static final Logger LOG = LoggerFactory.getLogger(ProviderInstallCallback.class);
    WeakReference<Activity> activityRef;

    public ProviderInstallCallback(WeakReference<Activity> activityRef) {
      this.activityRef = activityRef;
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
      // The recovery intent may be null, in which case null is logged in its place.
      LOG.warn("Couldn't install security provider (code {}), {}", errorCode,
              recoveryIntent != null ? recoveryIntent.toUri(Intent.URI_INTENT_SCHEME) : null);

      final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
      // Only errors that Play services reports as user-resolvable get a dialog or notification;
      // all others are only logged and tracked.
      if (apiAvailability.isUserResolvableError(errorCode)) {
        // Recoverable error.
        final Activity activity = activityRef.get();
        PiwikAnalytics.trackEvent("SecurityProvider", "ProviderNotInstalled");
        // A collected or finishing activity cannot host a dialog fragment, so the notification
        // path is used instead.
        if (activity != null && !activity.isFinishing()) {
          //Activity active -> show recovery dialogue
          LOG.warn("Couldn't install/update security provider (will prompt user to fix the issue)");
          // 301 is the dialog's request code; the cancel listener restarts installation if the
          // user dismisses the dialog.
          apiAvailability.showErrorDialogFragment(activity, errorCode, 301, new ProviderRecoveryCancelListener(this));
        } else {
          //activity not present ->send notification
          LOG.error("Couldn't install/update security provider (will notify user - because we don't have an active activity to launch a fragment)");
          // Uses the application context, since no activity is available here.
          apiAvailability.showErrorNotification(AppContext.getContext(), errorCode);
        }
      } else {
        // Google Play Services is not available.
        LOG.error("Couldn't install/update security provider - No play services available!");
        PiwikAnalytics.trackEvent("SecurityProvider", "PlayServicesNotAvailable");
      }
    }

    @Override
    public void onProviderInstalled() {
      LOG.debug("Security provider installed");
      PiwikAnalytics.trackEvent("SecurityProvider", "ProviderInstalled");
    }
  }
}

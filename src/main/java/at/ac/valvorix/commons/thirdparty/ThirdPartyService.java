/*
 * Base for services that sync with a third party over OAuth 2.0. Each subclass supplies its
 * request parameters through getParams() and its scribejava OAuth20Service through getService(),
 * and isSameAccount() compares against that service. Subclasses share state with this class: the
 * dry-run flag set by setDryRun(), the complete flag read by isComplete(), and a Canceller that
 * starts as a no-op and can be swapped for one that wraps an AsyncTask. Static helpers decide
 * whether a new day has begun since a stored last-seen time. Another helper writes OAuthData
 * encrypted into the default shared preferences, where OAuthLoader reads it back through a prefs
 * URI.
 */
package at.ac.valvorix.commons.thirdparty;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import app.bradatec.config.AppContext;
import app.crypto.SecretCipher;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.draratro.nfc.NfcDevice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mother of all third party services - providing a general parameter setting template.
 *
 */
public abstract class ThirdPartyService {

  private static final Logger log = LoggerFactory.getLogger(ThirdPartyService.class);
  /**
   * Pattern with a day-only format and a fixed US locale, so the digits do not depend on the
   * device locale.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  /**
   * Shared placeholder future: it never reports done or cancelled, and both get methods return
   * null at once without blocking.
   */
  public static final Future<ThirdPartyService> nullFuture = new NullFuture();

  protected NfcDevice nfcSession;
  protected boolean dryRun = false;
  protected boolean complete = false;
  protected final String serviceName;
  /**
   * Never null, because the constructor and setCanceller both fall back to NoOpCanceller.
   */
  protected Canceller canceller;


  public ThirdPartyService(String serviceName) {
    canceller = new NoOpCanceller();
    this.serviceName = serviceName;
  }

  /**
   * Checks whether today is at least the day after the given last seen date.
   *
   * @param isoLastSeen an ISO8601 date string
   * @return whether it is most probably the next day (or more) than the day defined by the ISO8601
   * based last seen parameter
   */
  public static boolean isDayAfterLastSeen(String isoLastSeen) {
    // Starts as true, so an empty, null or unparseable input counts as a new day.
    boolean result = true;

    if (!TextUtils.isEmpty(isoLastSeen)) {
      Iso8601Utils iso8601 = Iso8601Utils.getInstance();
      Date lastSeenDate = iso8601.parseDate(isoLastSeen);
      if (lastSeenDate != null) {
        Calendar currentCal = new GregorianCalendar();
        log.debug("Is {} at least the next day after last seen {}", iso8601.formatDate(
            currentCal.getTime()), iso8601.formatDate(lastSeenDate));
        // Both calendars are cut to local midnight so that only the calendar day is compared. For
        // example, last seen at 23:50 and now 00:10 on the next day gives true, while last seen at
        // 08:00 and now 22:00 on the same day gives false. A last-seen time on a later day than
        // today also gives false.
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);
        Calendar lastSeenCal = new GregorianCalendar();
        lastSeenCal.setTime(lastSeenDate);
        lastSeenCal.set(Calendar.HOUR_OF_DAY, 0);
        lastSeenCal.set(Calendar.MINUTE, 0);
        lastSeenCal.set(Calendar.SECOND, 0);
        lastSeenCal.set(Calendar.MILLISECOND, 0);
        result = currentCal.after(lastSeenCal);
      } else {
        log.error("Invalid last seen iso8601 - handling as before today: " +
        isoLastSeen);
      }
    } else {
      log.debug("No last seen date given - we are surely after that");
    }
    log.debug(".isNowAtLeastTheDayAfter: " + result);
    return result;
  }


  /**
   * How often to sync.
   *
   * @return interval in days
   */
  public static int getConfigValue() {
    return ApplicationConfigPreferences.getThirdPartySyncPeriodDays();
  }


  public abstract Map<String, String> getParams();

  public abstract OAuth20Service getService();

  /**
   * A null email matches only when getService().getState() is null as well.
   */
  public boolean isSameAccount(String email) {
    // The comparison uses equals, so the match is case sensitive.
    return  email != null ? email.equals(getService().getState()) : getService().getState() == null;

  }

  public boolean isComplete() {
    return complete;
  }


  public static void persistOAuthData(OAuthData oauthData, String key) {
    Context ctx = AppContext.getContext();
    if (oauthData != null) {
      log.debug("Persisting " + oauthData + " at " + key);
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
      SecretCipher secretCipher = SecretCipher.getInstance(ctx);
      String encData = secretCipher.encryptText(oauthData.toJsonString().toString());
      sharedPreferences.edit().putString(key, encData).apply();
      log.debug("Persisted: " + encData);
    }
  }

  public void setDryRun(boolean dummy) {
    log.debug("setDryRun: " + dummy);
    dryRun = dummy;

  }

  /**
   * Returns the end of the day that lies ageThreshold days back, at 23:59:59.000 local time; for
   * example, 0 gives today at 23:59:59 and 3 gives three days ago at 23:59:59. The clock fields
   * are set before the day shift, so the time of day is the same whatever the threshold.
   */
  protected Calendar getDaysAgoCalendar(int ageThreshold) {
    GregorianCalendar latestInclusiveCal = new GregorianCalendar();
    latestInclusiveCal.set(Calendar.HOUR_OF_DAY, 23);
    latestInclusiveCal.set(Calendar.MINUTE, 59);
    latestInclusiveCal.set(Calendar.SECOND, 59);
    latestInclusiveCal.set(Calendar.MILLISECOND, 0);
    latestInclusiveCal.add(Calendar.DAY_OF_MONTH, -1 * ageThreshold);
    return latestInclusiveCal;
  }

  /**
   * Sets the canceller; null falls back to one that never cancels.
   */
  public void setCanceller(TaskCanceller canceller) {
    if (canceller != null) {
      this.canceller = canceller;
    } else {
      this.canceller = new NoOpCanceller();
    }
  }

  /**
   * Minimal cancel contract that mirrors Future, so a service can check or request cancellation
   * without knowing what runs it.
   */
  public interface Canceller {
    public void cancel(boolean mayInterruptIfRunning);

    public boolean isCancelled();
  }

  public static class NoOpCanceller implements Canceller {

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
    }

    @Override
    public boolean isCancelled() {
      return false;
    }
  }

  public static class NullFuture implements Future<ThirdPartyService> {

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return false;
    }

    @Override
    public ThirdPartyService get() throws InterruptedException, ExecutionException {
      return null;
    }

    @Override
    public ThirdPartyService get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
      return null;
    }

  }

  /**
   * Delegates both calls to the wrapped AsyncTask, so cancelling here cancels that task.
   */
  public static class TaskCanceller implements ThirdPartyService.Canceller {
    private final AsyncTask<Uri, Void, Void> task;

    public TaskCanceller(AsyncTask<Uri, Void, Void> task) {
      this.task = task;
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
      task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
      return task.isCancelled();
    }
  }


  /**
   * Keeps the HTTP status code of the failed response next to the response itself. The response
   * must not be null, since the constructor reads its code.
   */
  public static class ServiceException extends Exception {
    public final int statusCode;
    public final Response response;

    public ServiceException(Response response) {
      this.statusCode = response.getCode();
      this.response = response;
    }


  }

  public enum GrantType {
    AUTH_CODE
  }
}

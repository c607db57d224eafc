/*
 * Process-wide singleton that fetches OAuthData on one background thread. submit() hands an
 * OAuthLoader for a URI to a single-thread executor, so requests run strictly one after another in
 * submit order. Each pending future is kept in a map under its URI string, which is also the ID
 * handed back. getResult(), getResultWithTimeout() and cancelFetch() look futures up by that ID.
 * URLs are built on the server base URI, which is read from the application config when the class
 * loads.
 */
package at.ac.valvorix.commons.thirdparty.oauth;

import android.content.res.Resources;
import android.net.Uri;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import app.device.profile.BradatecService;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves OAuth data from the server in the background, one request at a time.
 *
 */
public class OAuthFetcher {


  private static final Logger log = LoggerFactory.getLogger(OAuthFetcher.class);
  private static final OAuthFetcher INSTANCE = new OAuthFetcher();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Keyed by URI string. A second submit for the same URI replaces the earlier entry, and entries
   * stay in the map after completion.
   */
  private final HashMap<String, Future<OAuthData>> pendingFutures = new HashMap<>();
  private final Uri baseUri;


  private OAuthFetcher() {
    baseUri = Uri.parse(ApplicationConfigPreferences.getMbraceUri().toString());
  }

  public static OAuthFetcher getInstance() {
    return INSTANCE;
  }


  /**
   * Builds base/api/v1/thirdparty/LOCATION. appendPath percent-encodes location, so a slash in it
   * stays part of one segment.
   */
  public String buildGenericUrl(String  location) {
    return baseUri.buildUpon().appendEncodedPath("api/v1").appendPath("thirdparty").appendPath
        (location).build().toString();
  }

  /**
   * Builds base/api/v1/service/NAME/thirdparty/LOCATION with the name of the selected service.
   * Returns null when no service resource is found.
   */
  public String buildServiceUrl(String location) {
    try {
      return baseUri.buildUpon().appendEncodedPath("api/v1").appendPath(
        "service").appendPath(BradatecService.loadSelected().getName()).appendPath("thirdparty")
        .appendPath(location).build().toString();
    } catch (Resources.NotFoundException e) {
      log.debug("No remote service defined - returning ID null");
      return null;
    }
  }

  /**
   * The service-specific request is queued before the generic one, so it runs first on the single
   * worker. The IDs are not returned here, but each ID is its URI string, so callers can rebuild
   * them with buildServiceUrl() and buildGenericUrl().
   */
  public void fetchOAuthData(String serviceName) {
    String serviceUrl = buildServiceUrl(serviceName);
    if (serviceUrl != null) {
      submit(Uri.parse(serviceUrl));
      log.debug("Submitted retrieval of service specific oauth data");
    }
    String location = buildGenericUrl(serviceName);
    submit(Uri.parse(location));
    log.debug("Submitted retrieval of generic oauth data for " + serviceName);
  }

  /**
   * Submits the retrieval of the OAuth data at the given location.
   *
   * @param oauthLocation the URI were to load the data from
   * @return a ID to identify the submitted activity
   */
  public String submit(Uri oauthLocation) {
    String uniqueId = oauthLocation.toString();
    Future<OAuthData> pendingRequest =  executor.submit(OAuthLoader.create(oauthLocation));
    pendingFutures.put(uniqueId, pendingRequest);
    return uniqueId;
  }

  /**
   * Blocks until the loader finishes. A null or unknown token returns null at once, and a
   * cancelled fetch makes get() throw CancellationException.
   */
  public OAuthData getResult(String token) throws ExecutionException, InterruptedException {
    OAuthData result = null;
    if (token != null) {
      Future<OAuthData> activeFuture = pendingFutures.get(token);
      if (activeFuture != null) {
        result = activeFuture.get();
      }
    }
    return result;
  }


  public OAuthData getResultWithTimeout(String token, long timeout, TimeUnit timeUnit)
      throws InterruptedException, ExecutionException, TimeoutException {
    OAuthData result = null;
    if (token != null) {
      Future<OAuthData> activeFuture = pendingFutures.get(token);
      if (activeFuture != null) {
        result = activeFuture.get(timeout, timeUnit);
      }
    }
    return result;
  }

  /**
   * Cancelling leaves the future in the map, so later lookups still find it.
   */
  public void cancelFetch(String token, boolean interruptIfRunning) {
    Future<OAuthData> pendingFetcher = pendingFutures.get(token);
    if (pendingFetcher != null) {
      pendingFetcher.cancel(interruptIfRunning);
    }
  }
}

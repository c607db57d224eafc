/*
 * A Callable that OAuthFetcher submits per URI and that yields OAuthData or null. A prefs URI is
 * read from the default shared preferences, where the stored JSON may be plain or encrypted with
 * SecretCipher. Any other URI is fetched over HTTP with a JSON Accept header, and the oauth object
 * of a successful response is parsed. Failures are logged and yield null instead of an exception.
 */
package at.ac.valvorix.commons.thirdparty.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.bradatec.sync.HttpClientFactory;
import app.bradatec.config.AppContext;
import app.crypto.SecretCipher;
import app.net.headers.HttpUtils.DefaultHeaders;
import app.api.signing.BradatecDsaInterceptor;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads OAuth data either locally from the preferences (prefs:// URIs) or from the server.
 *
 */
public class OAuthLoader implements Callable<OAuthData> {

  private static final Logger log = LoggerFactory.getLogger(OAuthLoader.class);
  public static Uri PREFS_URI = Uri.parse("prefs://oauth/");
  private final Context context = AppContext.getContext();
  /**
   * Holds the result, which stays null on any failure and is what call() returns.
   */
  OAuthData oauthData = null;
  private final Uri uri;

  private OAuthLoader(Uri uriToOauthData) {
    this.uri = uriToOauthData;
  }

  /**
   * Appends .json, so handle svc gives svc.json.
   */
  public static String toJsonFileName(String jsonHandle) {
    return jsonHandle + ".json";
  }

  public static Callable<OAuthData> create(Uri uriToPage) {
    return new OAuthLoader(uriToPage);
  }

  @Override
  public OAuthData call() {
    log.debug("Retrieving OAuthdata from {}", uri);
    if ("prefs".equals(uri.getScheme())) {
      // Drops the leading slash of the path to get the preference key. A missing key leaves the
      // result null.
      String namespace = uri.getPath().substring(1);
      log.debug("Retrieving the target locally from the prefs: " + namespace);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs.contains(namespace)) {
        String prefsData = prefs.getString(namespace, "");
        JSONObject tmpData = null;
        try {
          tmpData = new JSONObject(prefsData);
        } catch (JSONException e) {
          // not plain JSON, so the stored data is expected to be encrypted
          SecretCipher decr = SecretCipher.getInstance(context);
          // If the decrypted text is still not valid JSON, the error is logged and the result
          // stays null.
          prefsData = decr.decryptText(prefsData);
          try {
            tmpData = new JSONObject(prefsData);
          } catch (JSONException e1) {
            log.error("Couldn't understand the oauth data from the prefs: " + e1);
          }
        }
        if (tmpData != null) {
          oauthData = new OAuthData(tmpData);
        }
      }
    } else {
      log.debug("Retrieving the target via the network: ");

      OkHttpClient.Builder clientBuilder = HttpClientFactory.createHttpClient(
          AppContext.getContext()).newBuilder();
      // Clears the factory client's network interceptors, so the one from BradatecDsaInterceptor
      // is the only network interceptor on this client.
      clientBuilder.networkInterceptors().clear();
      OkHttpClient client = clientBuilder.addNetworkInterceptor(
          BradatecDsaInterceptor.create(AppContext.getContext())).build();
      log.debug("Network interceptors: " + client.networkInterceptors());


      // build the HTTP request
      Request request = new Request.Builder()
          .url(uri.toString())
          .addHeader(DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getName(),
              DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getValue())
          .build();
      // The worker thread's name is saved here and restored after the call, so the thread keeps
      // its name whatever happens during execute().
      String name = Thread.currentThread().getName();
      ResponseBody body = null;
      try {
        Response response = client.newCall(request).execute();

        Thread.currentThread().setName(name);
        body = response.body();
        // The body is read before the status check, so error bodies are consumed too. Only a
        // successful response is parsed, and its JSON must contain an oauth object.
        String jsonResponse = body.string();
        if (response.isSuccessful()) {
          log.debug("Got a successful response");
          try {
            oauthData = new OAuthData(new JSONObject(jsonResponse).getJSONObject("oauth"));
          } catch (JSONException e) {
            log.error("Invalid JSON while trying to get OAUTH data: " + e);
          }
        }
      } catch (IOException e) {
        log.error(
            "Couldn't get the response from " + request.url().toString() + ": " +
                e);
      } finally {
        // Once obtained, the body is closed on every path, including when parsing fails.
        if (body != null) {
          body.close();
        }
      }
    }

    log.debug("Returning OAuthdata for " + uri);
    return oauthData;
  }

}

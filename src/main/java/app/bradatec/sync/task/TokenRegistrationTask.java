/*
 * Keeps a push registration token pending in the default shared preferences until the backend
 * accepts it, posting it as sensor settings for the active account. Each uri is matched against
 * the token authority: "token" only triggers a resend check, and "token/<value>" first stores the
 * value as the pending token. Any other uri is skipped. A pending token is posted only when an
 * account exists and is ACTIVATED. TokenSettingsCallback removes the token after a successful
 * response, so a failed or skipped post leaves it to be tried again on a later run.
 */
package app.bradatec.sync.task;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.UriMatcher;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URI;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.crypto.SecretCipher;
import app.net.headers.HttpUtils;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;

public class TokenRegistrationTask extends SyncTask {
  /**
   * Codes 0 and 1 are the switch cases in doInBackground, and NO_MATCH falls to default.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  public static final Uri tokenUri = Uri.parse("content://at.ac.valvorix.commons.bradatec.asap.NotifyRegistrationIdTask/token");
  static {
    uriMatcher.addURI("at.ac.valvorix.commons.bradatec.asap.NotifyRegistrationIdTask", "token", 0);
    uriMatcher.addURI("at.ac.valvorix.commons.bradatec.asap.NotifyRegistrationIdTask", "token/*", 1);
  }
  private static final Logger log = LoggerFactory.getLogger(TokenRegistrationTask.class);

  private final Context context = AppContext.getContext();

  public TokenRegistrationTask() {
    super(null);
  }

  /**
   * Called by TokenSettingsCallback on success. Afterwards getPendingToken returns the empty
   * default and nothing is resent.
   */
  public static void discardPendingToken(Context context) {
    log.debug("FCM: discardPendingToken");
    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PendingRegistrationToken").apply();
  }

  /**
   * The token becomes the last path segment, e.g. "abc" gives .../token/abc, which uriMatcher maps
   * to code 1.
   */
  public static Uri buildTokenUri(String token) {
    return tokenUri.buildUpon().appendPath(token).build();
  }

  /**
   * Starts from the psk settings. If exportKey returned null there is no "settings" object, so
   * a new one is created to carry the token.
   */
  private JSONObject buildSettings(String token) {
    JSONObject jsonObject = buildPskSettings();
    try {
      JSONObject settings = jsonObject.optJSONObject("settings");
      if (settings == null) {
        settings = new JSONObject();
      }
      // An empty token leaves out "fcm", while "mode" is always set, replacing the value from
      // buildPskSettings with the same one.
      if(!TextUtils.isEmpty(token)) {
        settings.put("fcm", token);
      }
      settings.put("mode", BuildInfo.debuggable ? "dev" : "prod");
      jsonObject.put("settings", settings);
    } catch (JSONException e) {
      log.error("Couldn't create settings object:" + e);
    }
    return jsonObject;
  }

  /**
   * Returns an empty string when no token is stored, which doInBackground treats as nothing
   * pending.
   */
  private String getPendingToken() {
    log.debug("FCM: getPendingToken ");
    return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString("PendingRegistrationToken", "");
  }

  /**
   * There is a single slot, so a newer token replaces any older one not yet sent.
   */
  private void rememberToken(String token) {
    log.debug("FCM: rememberToken: {}", token);
    PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).edit().putString("PendingRegistrationToken", token).apply();
  }

  /**
   * Example: username "u1" gives baseUrl + "api/v1/sensors/u1/settings/" before withTrailingSlash.
   */
  private URI settingsUri(String username){
    return URI.create(HttpUtils.withTrailingSlash(baseUrl + String.format("api/v1/sensors/%s/settings/", username)));
  }

  /**
   * Returns {"settings":{"psk":...,"mode":...}} when exportKey gives a key, otherwise an empty
   * object.
   */
  private JSONObject buildPskSettings() {
    JSONObject jsonObject = new JSONObject();
    String psk = SecretCipher.getInstance(context).exportKey();
    if (psk != null) {
      JSONObject settings = new JSONObject();
      try {
        settings.put("psk", psk);
        settings.put("mode", BuildInfo.debuggable ? "dev" : "prod");
        jsonObject.put("settings", settings);
      } catch (JSONException e) {
        log.error("Couldn't create settings object:" + e);
      }
    }
    return jsonObject;
  }

  @Override
  protected SyncResult doInBackground(Uri... uris) {
    saveThreadName();
    for(Uri uri : uris) {
      switch (uriMatcher.match(uri)) {
        case 0:
          // just check in if there's a registration token that needs to be sent to the backend server
          break;
        case 1:
          log.debug("FCM: Remember new registration token to be sent to backend");
          rememberToken(uri.getLastPathSegment());
          break;
        default:
          log.warn("FCM: Unknown content uri {}", uri);
          // continue skips the pending-token check for unmatched uris.
          continue;
      }
      String pending = getPendingToken();
      // The check runs for every matched uri, so a token left from a failed earlier post is sent
      // again.
      if (pending != null && pending.length() > 0) {
        log.debug("FCM: Resending pending registration token to backend");
        Account account = AccountUtils.getAccount(context);
        if (account != null && AccountUtils.getAccountStatus(context) == AccountUtils.AccountStatus.ACTIVATED) {
          // The token goes through buildTokenUri and is read back as the last path segment before
          // being put in the settings.
          Uri tokenUri = buildTokenUri(pending);
          Intent intent = new Intent("ACTION_REGISTRATION_ID").setData(tokenUri);
          postJson(HttpUrl.parse(settingsUri(account.name).toString()), buildSettings(tokenUri.getLastPathSegment()),
              new TokenSettingsCallback(intent));
        } else {
          log.warn("FCM: No activated account - unable to notify backend for new FCM registration id");
        }
      }
    }
    restoreThreadName();
    return null;
  }
}

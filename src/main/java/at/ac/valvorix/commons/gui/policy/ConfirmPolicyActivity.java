/*
 * Shows the bundled policy.html asset in a WebView and records whether the user accepted it.
 * ensurePolicyConfirmed compares the version stored in default SharedPreferences with the current
 * policy version and starts this activity with request code 200 when they differ. The current
 * version is the asset's version meta tag or, without one, the text of its last matching paragraph
 * line. Accepting stores that same version plus the analytics opt-out choice and returns result
 * 201. Declining opens the exit activity with an auto-close extra and returns 202.
 */
package at.ac.valvorix.commons.gui.policy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.herzmobil2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmPolicyActivity extends Activity {

  private static final Logger log = LoggerFactory.getLogger(ConfirmPolicyActivity.class);

  private WebView mWebView;
  private Button mBtnCancel;
  private CheckBox mChkAnalytics;

  /**
   * Stores exactly the value isConfirmed derives, so later ensurePolicyConfirmed calls return true
   * until the version tag or fallback paragraph in policy.html changes.
   */
  private void persistAcceptance() {
    String version = readPolicyVersion(this);
    if (version == null) {
      version = readPolicyText(this);
    }

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("PREF_CONFIRMED_POLICY_VERSION", version);
    editor.apply();
    log.debug("persistAcceptance: {}", version);
  }

  /**
   * Analytics stays enabled only when the checkbox was found and is checked; a missing view counts
   * as opting out.
   */
  private void persistAnalyticsOptOut() {
    boolean optOut = true;
    if (mChkAnalytics != null) {
      optOut = !mChkAnalytics.isChecked();
    } else {
      log.error("Didn't find analytics opt in checkbox - opting out!");
    }

    log.debug("persistAnalyticsOptOut (Analytics API!): " + optOut);
    PiwikAnalytics.setOptOut(optOut);
  }

  /**
   * The super call finishes the activity, then clicking the decline button runs that button's
   * click handler, so back is treated like declining.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    log.debug("onBackPressed: performing decline action");
    mBtnCancel.performClick();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.debug("onCreate: ");

    setContentView(R.layout.confirm_policy);

    mWebView = (WebView) findViewById(R.id.webView);
    // Text zoom is a percentage, so the policy renders at 70% of normal text size.
    mWebView.getSettings().setTextZoom(70);
    mWebView.loadUrl("file:///android_asset/policy.html");

    mBtnCancel = (Button) findViewById(R.id.policy_decline);
    mChkAnalytics = (CheckBox) findViewById(R.id.chk_analytics);

    // Keeps the window from being closed by a touch outside it, so the user must pick accept or
    // decline.
    this.setFinishOnTouchOutside(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Both values are persisted before the result is set and the activity finishes, so the caller
   * sees them once it receives result 201.
   */
  public void xmlOnAccept(View v) {
    log.debug("xmlOnAccept: ");
    this.persistAcceptance();
    this.persistAnalyticsOptOut();
    this.setResult(201);
    this.finish();
  }

  public void xmlOnDecline(View v) {
    log.debug("xmlOnDecline: ");
    // The extra is passed as true, and result 202 is set for the caller that started this
    // activity.
    Intent intent = new Intent(ConfirmPolicyActivity.this, InactivityTimer.ExitActivity.class);
    intent.putExtra("at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", true);
    startActivity(intent);
    this.setResult(202);
    this.finish();
  }

  /**
   * Returns the trimmed content of the first line that, after trimming, matches the whole meta
   * pattern, for example a line `<meta name="version" content="3">` gives "3". Returns null if no
   * line matches or the asset cannot be read.
   */
  private static String readPolicyVersion(Context context) {
    // Read from the /assets directory
    Pattern p = Pattern.compile("<meta name=\"version\" content=\"(.+)\">");
    String version = null;
    BufferedReader in = null;

    try {
      in = new BufferedReader(new InputStreamReader(context.getAssets().open("policy.html", AssetManager.ACCESS_RANDOM)));
      String line;

      // Reading stops at the first match, so any later version tags are ignored.
      while (version == null && (line = in.readLine()) != null) {
        line = line.trim();
        Matcher m = p.matcher(line);

        if (m.matches()) {
          version = m.group(1).trim();
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return version;
  }

  /**
   * Returns true without starting anything when the stored version matches the current one.
   * Otherwise it starts this activity for result 200 and returns false. If nothing was ever
   * stored, the stored value is null and never equals the non-null current version.
   */
  public static boolean ensurePolicyConfirmed(Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Must provide a valid context");
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    String confirmedPolicyVersion = prefs.getString("PREF_CONFIRMED_POLICY_VERSION", null);

    boolean policyConfirmed = isConfirmed(activity, confirmedPolicyVersion);

    if (!policyConfirmed) {
      Intent intent = new Intent(activity, ConfirmPolicyActivity.class);
      activity.startActivityForResult(intent, 200);
    }

    return policyConfirmed;
  }

  private static boolean isConfirmed(Context context, String confirmedVersion) {
    log.debug("isConfirmed: {}", confirmedVersion);
    String version = readPolicyVersion(context);
    if (version == null) {
      version = readPolicyText(context);
    }
    // TextUtils.equals treats two nulls as equal and a single null as unequal.
    return TextUtils.equals(confirmedVersion, version);
  }

  /**
   * Fallback version source, used when there is no version meta tag. Every line is scanned and the
   * last matching one wins, for example `<p>Terms apply</p>` gives "Terms apply".
   */
  private static String readPolicyText(Context context) {
    // Read from the /assets directory
    Pattern p = Pattern.compile("<p.*>(.+)<\\/p>");
    // Returned when no line matches or reading fails, so the caller always gets a non-null value.
    String version = "NOT_CONFIRMED";
    BufferedReader in = null;

    try {
      in = new BufferedReader(new InputStreamReader(context.getAssets().open("policy.html", AssetManager.ACCESS_RANDOM)));
      String line;

      while ((line = in.readLine()) != null) {
        line = line.trim();
        Matcher m = p.matcher(line);

        if (m.matches()) {
          version = m.group(1).trim();
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return version;
  }

}

/*
 * Tests the policy gate on a started MainActivity. ensurePolicyConfirmed returns false and
 * launches ConfirmPolicyActivity with request code 200 as long as no consent is stored. Accepting
 * with the analytics box ticked finishes the screen with result 201, clears the analytics opt-out
 * and makes the next check pass without a new launch. Pressing back gives result 202, starts the
 * exit screen with the auto-close extra and stores nothing.
 */
package at.ac.valvorix.commons.gui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The bundled policy.html must be accepted once; accepting stores its version and the analytics choice, declining closes the app. */
@RunWith(RobolectricTestRunner.class)
public class PolicyConsentJobTest {

    /** The app's settings object and dialog queue outlive one test's application: leave them as the app had them. */
    @After
    public void restoreSettings() {
        DialogDispatcher.getInstance().release();
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
    }

    /**
     * No preference key is written here, so restoreSettings has no key to remove.
     */
    private Activity main() {
        StartApp.prepareHost();
        ApplicationConfigPreferences.setMissingAccountNoHint(true);
        DialogDispatcher.getInstance().release();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Activity policyScreen(Activity main) {
        // The first check must fail and, in doing so, start the policy screen for a result.
        assertFalse(ConfirmPolicyActivity.ensurePolicyConfirmed(main));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        // Cleared so later assertions see only what is started after this point, such as the null
        // expected once consent is stored.
        shadowOf(main).clearNextStartedActivities();
        assertEquals(ConfirmPolicyActivity.class.getName(), started.intent.getComponent().getClassName());
        // The policy screen is built from the very intent that main sent, with the same extras.
        return Robolectric.buildActivity(ConfirmPolicyActivity.class, started.intent).setup().get();
    }

    @Test
    public void acceptingThePolicyWithAnalyticsIsRememberedForTheNextStart() {
        Activity main = main();
        Activity policy = policyScreen(main);
        ((CheckBox) policy.findViewById(R.id.chk_analytics)).setChecked(true);
        // Clicks every button in the content view except decline and check boxes, since CheckBox
        // is a Button subclass; this reaches the accept button whatever its id.
        for (Button button : GuiUtil.findButtons(policy.findViewById(android.R.id.content))) {
            if (button.getId() != R.id.policy_decline && !(button instanceof CheckBox)) {
                button.performClick();
            }
        }

        // 201 is the accepted result; the decline test expects 202.
        assertEquals(201, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());
        assertFalse(PiwikAnalytics.isOptOut());
        // Now the stored consent satisfies the check, so no new policy screen is started.
        assertTrue(ConfirmPolicyActivity.ensurePolicyConfirmed(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backDeclinesAndClosesTheAppWithoutConsent() {
        Activity main = main();
        Activity policy = policyScreen(main);
        // Back acts as decline.
        policy.onBackPressed();

        assertEquals(202, shadowOf(policy).getResultCode());
        Intent exit = shadowOf(policy).getNextStartedActivity();
        assertEquals(InactivityTimer.ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", false));
        // Nothing was stored, so the gate still fails.
        assertFalse(ConfirmPolicyActivity.ensurePolicyConfirmed(main));
    }
}

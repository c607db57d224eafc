/*
 * Prepares the host, builds MainActivity through create, start, resume and visible, checks that
 * six input buttons are visible, and clicks the weight button to see which screen is started.
 */
package at.ac.valvorix.diabcare.gui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The launcher shows an input button per type the bundled default config enables. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void defaultConfigShowsInputButtonsThatStartTheirScreens() {
        StartApp.prepareHost();
        // No back end, service or account is set up, so the buttons shown come from the app's
        // bundled default config.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] {R.id.main_glucose, R.id.main_blood_pressure, R.id.main_weight,
                R.id.main_wellbeing, R.id.main_note, R.id.main_stepcounter}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.main_weight).performClick();
        // getNextStartedActivity takes the intent off the shadow's list, so a second call would
        // not return it again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeightActivity.class.getName(), started.getComponent().getClassName());
    }
}

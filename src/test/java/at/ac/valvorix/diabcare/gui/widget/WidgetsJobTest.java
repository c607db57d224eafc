/*
 * Tests two home-screen widgets. For DailyStatusWidgetProvider, both creating the widget and a
 * later state change start DailyStatusWidgetService. runService runs that service synchronously on
 * the recorded intent and inflates the RemoteViews it built, so the test can check the done and
 * unread-message images, tap the button, and inspect the alarm set for the next day's 00:01 reset.
 * For LaunchWidgetProvider, the widget's launch button is tapped and the activity it starts is
 * checked.
 */
package at.ac.valvorix.diabcare.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.widget.LaunchWidgetProvider;
import at.ac.valvorix.herzmobil2.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The daily status widget shows today's state, opens the main screen and resets itself at 00:01; the launch widget starts the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow wraps the same AppWidgetManager instance the providers obtain for this
     * application, so widgets created through it reach them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Runs the widget service the way the system does for the intent it was started with, and shows
     * the views it hands to the widget manager (Robolectric's manager takes no update by component).
     */
    private View runService(Intent intent) {
        // handleIntent runs the service's intent handling on the calling thread, and the views
        // field read afterwards holds what that run produced.
        RemoteViews views = Robolectric.buildIntentService(DailyStatusWidgetProvider.DailyStatusWidgetService.class,
                intent).create().handleIntent().get().views;
        // apply inflates the RemoteViews into a real view tree under a new FrameLayout, so its
        // children can be found by id and clicked.
        return views.apply(app, new FrameLayout(app));
    }

    @Test
    public void dailyStatusWidgetShowsTodaysStateOpensMainScreenAndResetsAtMidnight() {
        StartApp.prepareHost();
        widgets.createWidget(DailyStatusWidgetProvider.class, R.layout.daily_status_widget);
        // Creating the widget is expected to start the status service rather than produce views at
        // once; the recorded start is checked and then run.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(DailyStatusWidgetProvider.DailyStatusWidgetService.class.getName(), update.getComponent().getClassName());
        runService(update);

        // a weight saved today: the main screen shows its count and the widget shows done
        Time now = new Time();
        now.setToNow();
        MdcDevSpecProfileScale.createFromValue(X73DeviceInfo.create("SN-1", "Scale"), 80f, Dimension.MDC_DIM_KILO_G,
                now.format3339(false)).persist();
        // Clearing the recorded starts makes the loop below see only the starts that follow
        // MainActivity's setup.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent state = null;
        // Drains every recorded start and keeps the last one aimed at the widget service, the one
        // that reflects the newest state.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DailyStatusWidgetProvider.DailyStatusWidgetService.class.getName().equals(started.getComponent().getClassName())) {
                state = started;
            }
        }
        View widget = runService(state);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.daily_status_widget_done_img).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.daily_status_widget_unread_msg_img).getVisibility());
        widget.findViewById(R.id.daily_status_widget_button).performClick();
        // The button's pending intent shows up as a recorded activity start aimed at MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm reset =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 00:01 of the next day, by the clock the framework runs on
        now.setToNow();
        long ahead = reset.getTriggerAtMs() - now.toMillis(true);
        assertTrue(ahead > 0 && ahead <= DateUtils.DAY_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS);
        // The trigger time read as local calendar fields must be 00:01.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reset.getTriggerAtMs());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, at.get(Calendar.MINUTE));

        // Running the service on the intent saved in the alarm's pending intent resets the widget,
        // so the done image must be hidden again.
        widget = runService(shadowOf(reset.operation).getSavedIntent());
        assertEquals(View.GONE, widget.findViewById(R.id.daily_status_widget_done_img).getVisibility());
    }

    @Test
    public void launchWidgetStartsTheApp() {
        // createWidget returns the new widget's id, which is used to fetch its inflated view.
        int id = widgets.createWidget(LaunchWidgetProvider.class, R.layout.launch_widget);
        widgets.getViewFor(id).findViewById(R.id.bt_launch).performClick();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(Intent.ACTION_VIEW.equals(launch.getAction()));
    }
}

/*
 * Home-screen widget provider that shows the daily status. On each update it starts an
 * IntentService, which rebuilds the widget layout, makes both the layout and its button open
 * MainActivity, and shows or hides the "all done" and "unread message" images according to boolean
 * intent extras. The service pushes the views to every instance of this provider, then sets an
 * alarm that restarts it at 00:01 the next day with EXTRA_ALL_DONE false, hiding the done image
 * after midnight.
 */
package at.ac.valvorix.diabcare.gui.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.herzmobil2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyStatusWidgetProvider extends AppWidgetProvider {

	private static final Logger log = LoggerFactory.getLogger(DailyStatusWidgetProvider.class);

	public static class DailyStatusWidgetService extends IntentService {
		public static final String EXTRA_UNREAD_MSG = DailyStatusWidgetService.class.getCanonicalName()
				+ ".EXTRA_UNREAD_MSG";
		public static final String EXTRA_ALL_DONE = DailyStatusWidgetService.class.getCanonicalName() + ".EXTRA_ALL_DONE";

		public DailyStatusWidgetService() {
			super(DailyStatusWidgetService.class.getCanonicalName());
		}

		/**
		 * Set by onHandleIntent before setExtraVisibility reads them; the IntentService worker
		 * handles one intent at a time.
		 */
		Intent i;
		RemoteViews views;

		/**
		 * An absent extra leaves the view as the layout defines it, since views is rebuilt for
		 * each intent; true makes it VISIBLE and false makes it GONE.
		 */
		private void setExtraVisibility(final String extraName, final int viewId) {
			if (i.hasExtra(extraName)) {
				if (i.getBooleanExtra(extraName, false)) {
					log.debug(String.format("extra %s set", extraName));
					views.setViewVisibility(viewId, View.VISIBLE);
				} else {
					log.debug(String.format("extra %s unset", extraName));
					views.setViewVisibility(viewId, View.GONE);
				}
			}
		}

		@Override
		protected void onHandleIntent(Intent i) {
			log.debug("updating widget in service");
			this.i = i;

			// Updating through the provider's ComponentName applies the same views to every placed
			// instance of the widget at once.
			ComponentName widget = new ComponentName(getPackageName(), DailyStatusWidgetProvider.class.getName());
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			views = new RemoteViews(getPackageName(), R.layout.daily_status_widget);

			Intent intent = new Intent(DailyStatusWidgetService.this, MainActivity.class);
			final PendingIntent activityPending = PendingIntent.getActivity(DailyStatusWidgetService.this, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.daily_status_widget_layout, activityPending);
			views.setOnClickPendingIntent(R.id.daily_status_widget_button, activityPending);

			// configure the visibility of the status extras
			setExtraVisibility(EXTRA_ALL_DONE, R.id.daily_status_widget_done_img);
			setExtraVisibility(EXTRA_UNREAD_MSG, R.id.daily_status_widget_unread_msg_img);

			manager.updateAppWidget(widget, views);

			// issue a pending reset intent (alarm)
			final Intent resetIntent = new Intent(this, DailyStatusWidgetService.class);
			resetIntent.putExtra(EXTRA_ALL_DONE, false);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, and setting
			// an alarm for an equal PendingIntent replaces the earlier one, so only one reset is
			// pending at a time.
			final PendingIntent pendingResetIntent = PendingIntent.getService(this, 0, resetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(
					AlarmManager.RTC_WAKEUP, computeResetMillis(), pendingResetIntent);
			log.debug("service done");
		}

		/**
		 * Adds one day to now and then sets the time to 00:01:00, e.g. 15:30 on the 5th gives
		 * 00:01:00 on the 6th, in local time.
		 */
		private long computeResetMillis() {
			final Time now = new Time();
			now.setToNow();
			final long nowMs = now.toMillis(true);
			final long tomorrowMs = nowMs + DateUtils.DAY_IN_MILLIS;
			final Time tomorrow = new Time();
			tomorrow.set(tomorrowMs);
			tomorrow.hour = 0;
			tomorrow.minute = 1;
			tomorrow.second = 0;
			final long computedResetTimeMs = tomorrow.toMillis(true);
			log.debug("Will launch the reset intent at: " + computedResetTimeMs);
			return computedResetTimeMs;
		}

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log.debug("onEnabled");
		log.debug("on Enabled done");
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// super.onReceive dispatches widget broadcasts to onEnabled, onUpdate and the other
		// callbacks; the action is logged afterwards.
		super.onReceive(context, intent);
		log.debug("onReceive: " + intent.getAction());
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		log.debug("onUpdate");
		// The started intent has no widget id or extras, so each queued run redraws all instances
		// with both images at their layout defaults.
		for (int appWidgetId : appWidgetIds) {
			log.debug("Updating widget: " + appWidgetId);
			context.startService(new Intent(context, DailyStatusWidgetService.class));
		}
		log.debug("on Update done");
	}

}

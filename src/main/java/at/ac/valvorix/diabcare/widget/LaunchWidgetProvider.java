package at.ac.valvorix.diabcare.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import at.ac.valvorix.herzmobil2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchWidgetProvider extends AppWidgetProvider {

    private static final Logger log = LoggerFactory
            .getLogger(LaunchWidgetProvider.class);
    Context context;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        log.debug("onUpdate");
        final int N = appWidgetIds.length;
        // Stored because createLaunchPendingIntent and getLaunchIntent read this field. It must be
        // set before the loop.
        this.context = context;

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.launch_widget);

            // The package is this app's own, so the launch intent normally resolves. The market
            // fallback is only used if it does not.
            views.setOnClickPendingIntent(R.id.bt_launch,
                    createLaunchPendingIntent(context.getPackageName(), null));
            // Tell the AppWidgetManager to perform an update on the current app
            // widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private PendingIntent createLaunchPendingIntent(String appId,
            String shortCut) {

        // Request code 0 and flags 0 mean every widget instance shares one PendingIntent for the
        // same intent.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context,
                0, getLaunchIntent(appId), 0);
        return launchPendingIntent;
    }

    /* returns the intent to launch the app or the market if the app is not installed */
    private Intent getLaunchIntent(String packageID) {
        log.debug("Getting launch or market intent for: " + packageID);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                packageID);
        if (null == intent) {
            log.debug("App not installed -> market");
            // App not installed -> show market
            intent = getMarketIntent(packageID);
        }
        return intent;
    }

    private Intent getMarketIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is needed because the activity is started outside an activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

}

/*
 * Keeps one process-wide tracker behind static methods that record events, screens and exceptions.
 * init builds the tracker from resources and from the Installation's user agent and id. Each
 * tracking method checks the shared tracker field first and does nothing while it is null, so
 * calls made before init, after a failed init or with an empty tracker URL are dropped. init and
 * createTracker lock on the class, but the tracking methods read the field without locking.
 */
package at.ac.valvorix.commons.droid.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.resources.ArrayRes;
import app.resources.IntegerRes;
import app.resources.StringIds;
import app.bradatec.config.Installation;

import java.net.MalformedURLException;

import org.piwik.sdk.d_2;
import org.piwik.sdk.e_2;
import org.piwik.sdk.g_2;
import org.piwik.sdk.i_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiwikAnalytics {

    private static i_2 tracker;
    private static final Logger log = LoggerFactory.getLogger(PiwikAnalytics.class);

    private PiwikAnalytics() {

    }


    /**
     * Initialize Piwik analytics from the application context
     */
    public synchronized static void init(Context context) {
        // On a malformed URL createTracker returns null, and this assignment then clears tracker,
        // which leaves every tracking call a no-op.
        tracker = createTracker(context);
    }


    /**
     * Appends the version name and code to the package name: package com.example.app, version 1.2
     * and code 12 give com.example.app_1.2(12). If the package lookup fails, only the package name
     * is returned.
     */
    private static String buildAppDomain(Context context) {
        StringBuilder domain = new StringBuilder(context.getPackageName());
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            domain.append("_").append(pInfo.versionName).append("(").append(pInfo.versionCode).append(")");

        } catch (PackageManager.NameNotFoundException e) {
            log.error("Package Name not found while building extended application domain");
        }

        return domain.toString();
    }

    private static synchronized i_2 createTracker(Context mContext) {
        // An existing tracker is returned unchanged, so repeated init calls keep the first
        // configuration.
        if (tracker != null) {
            return tracker;
        }
        String trackingUrl = mContext.getString(StringIds.piwik_trackerUrl).trim();
        e_2 trackerBuilder = e_2.a(mContext);
        // With no tracker URL, only the builder flags are set and no tracker is built, so null is
        // returned.
        if (TextUtils.isEmpty(trackingUrl)) {
            trackerBuilder.b(true);
            trackerBuilder.a(true);
        } else {
            // Unless piwik_sendOnDebugBuild is true, the builder's a flag follows whether the app
            // is debuggable; otherwise it is set to false.
            if (!mContext.getResources().getBoolean(ArrayRes.piwik_sendOnDebugBuild)) {
                trackerBuilder.a((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }else {
                trackerBuilder.a(false);
            }
            // The resource value serves as the base, and piwik.php is appended as its last path
            // segment.
            Uri trackingUri = Uri.parse(trackingUrl).buildUpon()
                    .appendPath("piwik.php")
                    .build();
            int siteId = mContext.getResources().getInteger(IntegerRes.piwik_siteId);
            System.out.println("Analytics: " + trackingUri.toString());
            System.out.println("Analytics.SiteID: " + siteId);
            try {
                Installation inst = Installation.getInstance(mContext);
                tracker = trackerBuilder.a(trackingUri.toString(), siteId);
                tracker.a(1, "UserAgent", inst.getUserAgent());
                tracker.a(buildAppDomain(mContext));
                tracker.b(inst.getInstallationId());
                g_2.b_2 hitBuilder = g_2.b().a();
                hitBuilder.a(d_2.a_2.APK_CHECKSUM); // include the APK checksum
                hitBuilder.a(tracker);
            } catch (MalformedURLException mue) {
                log.error("Analytics url is malformed", mue);
                return null;
            }
        }
        return tracker;
    }


    public static void trackEvent(String category, String action) {
        if (tracker == null) {
            return;
        }
        g_2.a_2 trackerEvent = g_2.b().a(category, action);
        trackerEvent.a(tracker);
    }

    public static void trackEventWithValue(String category, String action, String value) {
        if (tracker == null) {
            return;
        }

        g_2.c_2 e = g_2.b().a(category, action);
        e.a(value);
        ((g_2.a_2) e).a(tracker);
    }

    public static void trackScreen(Activity activity) {
        if (tracker == null || activity == null) {
            return;
        }
        g_2.a_2 trackerscreen = g_2.b().a(activity);
        trackerscreen.a(tracker);
    }

    public static void trackException(Throwable t) {
        if (tracker == null || t == null) {
            return;
        }
        g_2.b().a(t).a(tracker);
    }

    public static void setOptOut(boolean value) {
        // The OptOut event is sent before the tracker's setting changes; with no tracker, both
        // steps do nothing.
        PiwikAnalytics.trackEventWithValue("Analytics", "OptOut", Boolean.toString(value));
        if(tracker != null) {
            tracker.c().b(value);
        }
    }

    public static boolean isOptOut() {
        if(tracker != null) {
            // With no tracker this reports true, so uninitialised analytics counts as opted out.
            return tracker.c().e();
        }

        return true;
    }

}

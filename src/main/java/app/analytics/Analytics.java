package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Collect analytics data in the system.
 * Events are sent as a broadcast Intent with ACTION_SEND_EVENT containing the event in its
 * normalized data URI. The normalized URI is composed by:
 *  * scheme: "analytics:" (as defined in ANALYTICS_URI)
 *  * authority: category of the event
 *  * fragment: name of the event
 *  * query: optional: key to the value of the event
 */
public class Analytics {

    /**
     * One value per broadcast action; typeOf does the mapping.
     */
    public enum SendType {
        EVENT,
        EXCEPTION
    }

    private static final String TAG = "b.a.a.c.a.a";

    private static final String ACTION_SEND_EXCEPTION = "at.ac.valvorix.analytics.ACTION_SEND_EXCEPTION";
    private static final String ACTION_SEND_EVENT = "at.ac.valvorix.analytics.ACTION_SEND_EVENT";
    private static final String CATEGORY_ANALYTICS = "at.ac.valvorix.analytics";

    private static final Uri ANALYTICS_URI = Uri.parse("analytics://");

    private final WeakReference<Context> contextRef;


    private static Analytics instance = null;

    private Analytics(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Must provide a valid context to be able to use " +
                    "Analytics");
        }

        // Only the application context is kept, so an Activity passed in is not retained by the
        // singleton.
        contextRef = new WeakReference<Context>(context.getApplicationContext());

    }

    /**
     * Decides by action alone; a null intent, a null action or any other action throws
     * IllegalArgumentException.
     */
    public static SendType typeOf(Intent intent) throws IllegalArgumentException {

        if (intent == null || intent.getAction() == null) {
            throw new IllegalArgumentException("Invalid intent - neither type event nor exception");
        }

        if (ACTION_SEND_EVENT.equals(intent.getAction())) {
            return SendType.EVENT;

        } else if (ACTION_SEND_EXCEPTION.equals(intent.getAction())) {
            return SendType.EXCEPTION;

        } else {

            throw new IllegalArgumentException("Invalid intent - neither type event nor exception");
        }
    }

    public void sendEvent(String category, String eventName, String keyValue, String value) {

        Intent i = new Intent(ACTION_SEND_EVENT);
        i.addCategory(CATEGORY_ANALYTICS);

        Uri.Builder uri = ANALYTICS_URI.buildUpon();
        uri.authority(category)
                .fragment(eventName);

        if (!TextUtils.isEmpty(keyValue) && !TextUtils.isEmpty(value)) {
            uri.appendQueryParameter(keyValue, value);
        }

        // normalizeScheme lowercases only the scheme; category and event name keep their case.
        i.setData(uri.build().normalizeScheme());

        Log.v(TAG, "sending broadcast: " + i.toUri(Intent.URI_INTENT_SCHEME));

        Context apxContext = contextRef.get();
        // explicit to this app: a manifest receiver gets no implicit broadcast from API 26 on
        i.setPackage(apxContext.getPackageName());
        apxContext.sendBroadcast(i);
    }

    public void sendException(String sourceClass, String exceptionName,
                              boolean fatal) {

        Intent i = new Intent(ACTION_SEND_EXCEPTION);
        i.addCategory(CATEGORY_ANALYTICS);

        Uri.Builder uri = ANALYTICS_URI.buildUpon();
        uri.authority(sourceClass)
                .fragment(exceptionName);
        // fatal is always present, as "true" or "false".
        uri.appendQueryParameter("fatal", Boolean.toString(fatal));

        i.setData(uri.build().normalizeScheme());

        Log.v(TAG, "sending broadcast: " + i.toUri(Intent.URI_INTENT_SCHEME));

        Context apxContext = contextRef.get();
        // explicit to this app: a manifest receiver gets no implicit broadcast from API 26 on
        i.setPackage(apxContext.getPackageName());
        apxContext.sendBroadcast(i);
    }


    /**
     * @param context Context for getting application context.
     * @return Return or creates the instance of analytics.
     */
    public static synchronized Analytics getInstance(Context context) {
        // The first caller's context fixes the instance; later context arguments are ignored. A
        // null context on the first call throws.
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

}

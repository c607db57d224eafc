package at.ac.valvorix.commons.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.diabcare.provider.EventContract;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.bradatec.sync.task.IgnoreEventTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to post / cancel notifications with some reusable options like intents or helper.
 * 
 * 
 */

public class NotificationHelper
{
    
    private static   final Logger           logger                              = LoggerFactory.getLogger(NotificationHelper.class);
    
    
    /* Some common notification ids.
     */
    public static int DEFAULT_NOTIFICATION_ID   = 10;
    /**
     * Fixed ids let callers replace or cancel a notification of the same kind by posting again
     * with the same id.
     */
    public static int REPORT_NOTIFICATION_ID    = 11;
    public static int ALERT_NOTIFICATION_ID     = 12;
    public static int ERROR_NOTIFICATION_ID     = 13;
    
    private final Context           context             = AppContext.getContext();
    private final NotificationManager notificationManager       = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Constructor.
     *
     */
    public NotificationHelper() 
    {
        
        
        // Configure notification channel
        /*
         * in order to provide backwards compatibility with API levels not supporting channels, all channels are created in the constructor.
         * */

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //default
            NotificationChannel notificationChannel = new NotificationChannel("at.ac.valvorix.herzmobil2.DEFAULT_NOTIFICATION_CHANNEL", this.context.getString(R.string.notification_channel_default), NotificationManager.IMPORTANCE_DEFAULT);
            // Once a channel exists, the user owns its vibration, badge, light and DND settings.
            // Later changes here only affect installs where the channel has not been created yet.
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(true);
            notificationChannel.setBypassDnd(false);

            // Creating a channel that already exists does not reset it, so running this in every
            // constructor is harmless. The channel ids must match the literals passed to the
            // notify methods.
            notificationManager.createNotificationChannel(notificationChannel);
            logger.debug("Default notification channel created");

            //report
            NotificationChannel reportNotificationChannel = new NotificationChannel("at.ac.valvorix.herzmobil2.NOTIFICATION_CHANNEL_REPORT", this.context.getString(R.string.notification_channel_report), NotificationManager.IMPORTANCE_DEFAULT);
            reportNotificationChannel.enableVibration(true);
            reportNotificationChannel.setShowBadge(true);
            reportNotificationChannel.enableLights(true);
            reportNotificationChannel.setBypassDnd(false);

            notificationManager.createNotificationChannel(reportNotificationChannel);
            logger.debug("Report notification channel created");
        }

    }
    
    
    /**
     * Fire notification for the defined message resources with optional 
     * intent for switching to another activity. 
     *
     * @param tag       the notification tag, a string to identify the notification
     * @param id        the ID of the notification
     * @param textId    the ticker text displayed while the message is sent to the status bar
     * @param titleId   the title text in the status bar
     * @param iconId    the icon displayed in the status bar
     * @param intent    the intent with the action to call of the system if the
     *                  notification was tapped.
     *                  Maybe <code>null</code>
     *                  
     * @return the ID of the fired notification 
     */
    public int notifyWithResources(final String tag,
               final int    id, 
               final int    textId,
               final int    titleId,
               final int    iconId, 
               final Intent intent)
    {
       return this.notifyWithResourcesOnChannel(tag, id, textId, titleId, iconId, intent,"at.ac.valvorix.herzmobil2.DEFAULT_NOTIFICATION_CHANNEL");
    }

    /**
     * Fire notification for the defined message resources with optional
     * intent for switching to another activity.
     *
     * @param tag         the notification tag, a string to identify the notification
     * @param id          the ID of the notification
     * @param textId      the ticker text displayed while the message is sent to the status bar
     * @param titleId     the title text in the status bar
     * @param iconId      the icon displayed in the status bar
     * @param intent      the intent with the action to call of the system if the
     *                    notification was tapped.
     *                    Maybe <code>null</code>
     * @param channel_id  the ID of the channel to use
     * @return the ID of the fired notification
     */
    public int notifyWithResourcesOnChannel(final String tag,
                              final int    id,
                              final int    textId,
                              final int    titleId,
                              final int    iconId,
                              final Intent intent,
                              final String  channel_id)
    {
        return this.notifyWithTextOnChannel(tag, id,
                this.context.getText(textId),
                this.context.getText(titleId),
                iconId,
                intent,
                channel_id);
    }
    
    /**
     * Fire notification for the given messages with optional 
     * intent for switching to another activity. 
     *
     * @param tag       the notification tag, a string to identify the notification
     * @param id        the ID of the notification
     * @param text      the ticker text displayed while the message is sent to the status bar
     * @param title     the title text in the status bar
     * @param iconId    the icon displayed in the status bar
     * @param intent    the intent with the action to call of the system if the
     *                  notification was tapped.
     *                  Maybe <code>null</code>
     *                  
     * @return the ID of the fired notification 
     */
    public int notifyWithText(final String tag,
               final int    id, 
               final CharSequence   text,
               final CharSequence   title,
               final int    iconId, 
               final Intent intent)
    {
        return this.notifyWithTextOnChannel(tag, id, text, title, iconId, intent, "at.ac.valvorix.herzmobil2.DEFAULT_NOTIFICATION_CHANNEL");
    }


    /**
     * Fire notification for the given messages with optional
     * intent for switching to another activity.
     *
     * @param tag       the notification tag, a string to identify the notification
     * @param id        the ID of the notification
     * @param text      the ticker text displayed while the message is sent to the status bar
     * @param title     the title text in the status bar
     * @param iconId    the icon displayed in the status bar
     * @param intent    the intent with the action to call of the system if the
     *                  notification was tapped.
     *                  Maybe <code>null</code>
     * @param channel_id  the ID of the channel to use
     * @return the ID of the fired notification
     */
    public int notifyWithTextOnChannel(final String tag,
                         final int    id,
                         final CharSequence   text,
                         final CharSequence   title,
                         final int    iconId,
                         final Intent intent,
                         final String channel_id)
    {       

        logger.debug("FireNotification: id: {}, tag: {}",id, tag);
        
        // Without an intent, both stay null: tapping the notification does nothing and clearing it
        // triggers nothing.
        PendingIntent pendingDeleteIntent = null;
        PendingIntent pendingIntent = null;
        if(intent != null) {
            // pending intent for clearing the notification and marking the event as done if the 
            // user deleted the notification 
            pendingDeleteIntent = PendingIntent.getService(this.context, 0, 
                    NotificationHelperService.createDeleteIntent(context, intent.getData()),0);

            // pending intent to start the given intent if the notification is tapped
            pendingIntent = PendingIntent.getActivity(this.context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } 

        //post notification
        Notification.Builder notificationBuilder = this.createBuilderForChannel(context,channel_id);
        notificationBuilder
            .setSmallIcon(iconId)
            .setTicker(text)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(pendingDeleteIntent)
            .setWhen(Clock.now())
            .build();

        Notification notification =  notificationBuilder.build();
        
        int nid = id;
        // A negative id asks for an automatic id taken from the notification's hashCode. The
        // return value is then the only way to cancel it later.
        if(id < 0) {
            logger.debug("Creating auto id for notification");
            nid = notification.hashCode();
        } 
        this.postNotification(tag, nid, notification);
        
        return nid;
    }

    /**
     *  Cancels all previously shown events via the same tag,id .
     *
     * @param tag Tag the notification was posted with, or <code>null</code> for one posted
     *            without a tag. An empty tag is a tag of its own.
     * @param id  id of the notification to cancel.
     */
    public void cancelNotification(String tag, int id)
    {      
        logger.debug("Cancel notification: tag: \'{}\', id: {} ", tag, id);
        // A notification is matched by the tag and id pair. The tag is trimmed as in
        // postNotification, so both sides agree on surrounding whitespace.
        if(tag != null) {
            this.notificationManager.cancel(tag.trim(), id);
        } else {
            this.notificationManager.cancel(id);
        }
    }

    /**
     * Creates a new notification builder for the current SDK.
     *
     * @param context the context to use
     * @return the notification builder
     */
    public Notification.Builder createBuilder(final Context context) {
        return createBuilderForChannel(context, "at.ac.valvorix.herzmobil2.DEFAULT_NOTIFICATION_CHANNEL");
    }


   /** Creates a new notification builder for the current SDK.
    *
    * @param context the context to use
    * @param channel_id the ID of the channel to use, the default channel if <code>null</code>
    * @return the notification builder
    */
    public Notification.Builder createBuilderForChannel(final Context context, String channel_id) {
        Notification.Builder builder;

        // Channels exist only from API 26; older builders take no channel id and ignore it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = channel_id == null ? "at.ac.valvorix.herzmobil2.DEFAULT_NOTIFICATION_CHANNEL" : channel_id;

            // setOnlyAlertOnce(false) makes every repost under the same id alert again.
            builder = new Notification.Builder(this.context, channelId).setOnlyAlertOnce(false);
        } else {
            builder = new Notification.Builder(this.context);
        }

        return builder;
    }


    /**
     * Fire a notification.
     *
     * @param tag       the notification tag, a string to identify the notification
     * @param id        the ID of the notification
     * @param notification the notification object
     */
    public void postNotification(String tag, int id, Notification notification) {
        if (tag != null) {
            logger.debug("Firing notification w/ tag: \'{}\', id: {}", tag, id);

            // A non-null tag is trimmed, so tags differing only in surrounding whitespace address
            // the same notification.
            this.notificationManager.notify(tag.trim(), id, notification);
        } else {
            logger.debug("Firing notification w/o tag: " + id);
            this.notificationManager.notify(id, notification);
        }
    }


    /**
     * IntentService to handle special intents: e.g. events for deleting a notification.
     *
     */
    public static final class  NotificationHelperService extends IntentService 
    {
        
            
        private static final Logger logger      = LoggerFactory.getLogger(NotificationHelperService.class);
        
        /**
         * Constructor.
         */
        public NotificationHelperService() {
            super(NotificationHelperService.class.getSimpleName());
        }        

        /**
         * Mark the given event as ignored.
         * 
         * @param eventUri  uri of the event to update
         * @param msg       comment
         */
        public static void markEventHandled(Uri eventUri, String msg) {
         
            logger.debug("ignoreBradatecSentEvent: {}", eventUri);
            
            if(eventUri != null) {
                // The local event status is set to DONE_OK before the ignore task is started.
                EventContract.setResult(eventUri, EventContract.EventStatus.DONE_OK, msg);
                (new IgnoreEventTask()).execute(eventUri);
            }                    
        }
        
        
        @Override
        protected void onHandleIntent(Intent intent) {

            // The action must equal the one set in createDeleteIntent; other intents are ignored.
            if("at.ac.valvorix.commons.event.EventContentObserver.NOTIFICATION_DELETE".equals(intent.getAction())) {
                Uri uri = intent.getData();
                if(uri != null) {

                    logger.debug("We were called due the user deleted the notification for the event: " + uri);
                    // Only URIs under the event provider's authority are marked handled; other
                    // data is logged and left alone.
                    if(EventContract.CONTENT_URI.getAuthority().equals(uri.getAuthority()) ) {
                        logger.debug("We've deleted a notification for an event");
                        markEventHandled(uri, "User cleared notification");
                    } else {

                        logger.warn("Couldn't understand the uri provided with the delete intent " + uri);
                    }
                    
                } else {
                    logger.debug("No data provided");
                }
                
            } 
        }
        
        /**
         * Create system intent which is posted by the system as soon as the user
         * clears the notification item.
         * 
         * @param uri  uri of the event the notification is bound to 
         * @return     prepared intent
         */
        public static Intent createDeleteIntent(Context context, Uri uri) 
        {
            // An explicit component plus the event URI as data keeps each event's delete intent
            // distinct for PendingIntent matching.
            Intent intent = new Intent(context, NotificationHelperService.class);
            intent.setData(uri);
            intent.setAction("at.ac.valvorix.commons.event.EventContentObserver.NOTIFICATION_DELETE");
            
            return intent;
        }
    }
    
    /**
     * Generic fragment to show a simple alert dialog. 
     * 
     * The arguments may contain the resource ids for the title, the message and
     * the text of the positive button - all optional.
     */
    public static final class AlertDialogFragment extends DialogFragment {
        
        /**
         * Equals the class's binary name as returned by getName().
         */
        public static String fragmentTag = "at.ac.valvorix.commons.gui.NotificationHelper$AlertDialogFragment";
        
        public static String KEY_TITLE          = "title";
        
        public static String KEY_MESSAGE        = "msg";
        
        public static String KEY_POSITIVE_BUTTON= "posBt";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // All arguments are string resource ids read with getInt. A missing key omits that
            // part, and null arguments give an empty dialog.
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey(KEY_TITLE))
                    builder.setTitle(args.getInt(KEY_TITLE));
                if (args.containsKey(KEY_MESSAGE))
                    builder.setMessage(args.getInt(KEY_MESSAGE));
                if (args.containsKey(KEY_POSITIVE_BUTTON))
                    builder.setPositiveButton(args.getInt(KEY_POSITIVE_BUTTON), new AlertDismissListener(this));
            }
        
            return builder.create();
        }
    }

}

/*
 * Runs the library device configuration provider under its authority and hosts a sticky service
 * that watches the resource URI. Each start of the service replaces the registered
 * ResourceObserver, and destroying the service unregisters it. On every change the observer
 * queries the resource rows whose status is NEW and logs one line per row. Nothing else is done
 * with the rows here.
 */
package at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.bradatec.config.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigProvider extends app.device.provider.DeviceConfigProvider
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigProvider.class);

    public DeviceConfigProvider()
    {
        // Same authority string as DeviceConfigContract.CONTENT_URI, so the URIs built there
        // address this provider.
        super("at.ac.valvorix.herzmobil2.deviceconfigprovider");
    }


    public static class ServiceResourceObserverService extends Service
    {

        /**
         * A plain Binder with no methods; onBind hands it out, so binding clients get no calls on
         * the service.
         */
        private IBinder binder = new ServiceBinder();
        private ContentObserver resourceObserver;

        @Override
        public IBinder onBind(Intent intent)
        {
            LOGGER.info("onBind: " + intent);
            return binder;
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            LOGGER.info("onDestroy");
            if (resourceObserver != null)
                getContentResolver().unregisterContentObserver(resourceObserver);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            LOGGER.info("onStartCommand");
            // onStartCommand can run several times for one service instance. Dropping the previous
            // observer first keeps exactly one registered; otherwise each start would add another,
            // and every change would be handled repeatedly.
            if (resourceObserver != null)
                getContentResolver().unregisterContentObserver(resourceObserver);
            resourceObserver = new ResourceObserver(new Handler());
            // notifyForDescendants is true, so changes to URIs below the resource path, such as
            // single rows, also reach the observer.
            getContentResolver().registerContentObserver(DeviceConfigContract.ResourceTable.RESOURCE_URI, true, resourceObserver);
            // START_STICKY asks the system to recreate the service after it is killed.
            // onStartCommand then runs again and registers a fresh observer.
            return Service.START_STICKY;
        }

        public class ServiceBinder extends Binder
        {
        }
    }



    private static class ResourceObserver extends ContentObserver
    {

        public ResourceObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            LOGGER.debug("Service Resource content changed - will trigger the DL of NEW ressources");

            //query for resources with the status NEW:

            Cursor cursor = AppContext.getContext().getContentResolver().query(DeviceConfigContract.ResourceTable.RESOURCE_URI,
                    new String[]{"_id"},
                    "status == ?",
                    new String[]{DeviceConfigContract.ResourceStatus.NEW.toString()},
                    null);

            // Only the row count shows in the log; the _id values are never read from the cursor.
            while (cursor.moveToNext())
            {
                LOGGER.debug("Got new resources to DL");
            }

            cursor.close();
        }
    }

}

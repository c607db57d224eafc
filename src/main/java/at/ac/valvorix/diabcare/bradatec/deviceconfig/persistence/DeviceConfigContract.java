/*
 * Defines the content URIs of the device configuration provider: a base authority URI and, beneath
 * it, resource, config and service paths, plus a selected path nested under service. The table
 * classes take their other members from the library contract types they extend or implement, and
 * add only these URIs.
 */
package at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence;

import android.net.Uri;

public class DeviceConfigContract extends app.device.provider.DeviceConfigContract
{
    //Provider URI:

    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.deviceconfigprovider");

    //Tables:

    public static class ResourceTable extends StatusValues
    {
        public static final Uri RESOURCE_URI = CONTENT_URI.buildUpon()
                .appendPath("resource")
                .build();
    }

    public static class ConfigTable extends ServiceTable
    {
        public static final Uri CONFIG_URI = CONTENT_URI.buildUpon()
                .appendPath("config")
                .build();
    }

    public static class ServiceSelectionTable implements ServiceColumns
    {
        public static final Uri SERVICE_URI = CONTENT_URI.buildUpon()
                .appendPath("service")
                .build();
        /**
         * Built from SERVICE_URI, so it is the service path with one more selected segment. Java
         * initialises static fields in textual order, so SERVICE_URI must stay declared above this
         * field.
         */
        public static final Uri SELECTED_URI = SERVICE_URI.buildUpon()
                .appendPath("selected")
                .build();
    }

}

/*
 * Holds the content URI under which medication rows are addressed through a ContentResolver.
 */
package at.ac.valvorix.diabcare.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MedicationContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.medicationprovider/medication");

}

package at.ac.valvorix.diabcare.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Both table URIs extend this base. Their path segments equal the table names created in
 * ObservationProfileDatabaseHelper.
 */
public class ObservationProfileContract {

    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.observationprofileprovider");

    public static class ProfileTable implements ProfileColumns {

        public static final Uri CONTENT_URI = ObservationProfileContract.CONTENT_URI.buildUpon()
                .appendPath("Profile")
                .build();

    }

    /**
     * NAME and LOCALE together identify a profile. The table keeps only one row per pair.
     */
    public interface ProfileColumns extends BaseColumns {

        // -- Name of the profile
        //
        // Type: TEXT
        // (MANDATORY)
        public final static String NAME = "name";


        // -- Content as string of the given profile
        //
        // Type: TEXT
        // (MANDATORY)
        public final static String CONTENT = "content";

        // -- Locale of the profile
        //
        // Type: TEXT
        // (MANDATORY)
        public final static String LOCALE = "locale";


    }


    public static class ProfileUiRefTable implements ProfileUiRefColumns {

        public static final Uri CONTENT_URI = ObservationProfileContract.CONTENT_URI.buildUpon()
                .appendPath("Profile2UiRef")
                .build();

    }

    /**
     * PROFILE holds a profile name and is unique, so each profile has at most one UI reference.
     */
    public interface ProfileUiRefColumns extends BaseColumns {

        // -- Name of the referenced profile
        //
        // Type: TEXT
        // (MANDATORY)
        public final static String PROFILE= "profile";


        // -- The UI reference, which has been set for this profile
        //
        // Type: TEXT
        // (MANDATORY)
        public final static String UI_REFERENCE = "ui_reference";




    }


}

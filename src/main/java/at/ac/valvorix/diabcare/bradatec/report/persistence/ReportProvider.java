/*
 * Runs the library report provider under the report authority and adds two static helpers that
 * work through the ContentResolver. insertMockReport writes a made-up report row with status NEW
 * or DOWNLOADED. loadReport queries a URI with PROJECTION and turns each row into a Report through
 * Report.Builder.
 */
package at.ac.valvorix.diabcare.bradatec.report.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.cache.report.ReportProvider2;
import app.cache.report.Reports;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportProvider extends ReportProvider2
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportProvider.class);

    /**
     * The order of these columns matters. loadReport reads them by index 0 to 6, so reordering
     * them here would shift every field it builds.
     */
    public static final String[] PROJECTION = {"_id",
            "remote_id",
            "subject",
            "status",
            "created",
            "body",
            "contentType"};


    public ReportProvider()
    {
        super("at.ac.valvorix.herzmobil2.reportprovider");
    }

    public static void insertMockReport(Context context, boolean downloaded)
    {
        LOGGER.info("Mocking a new report");

        Random rand = new Random();
        ContentValues cv = new ContentValues();
        cv.put("status", downloaded ? Reports.ReportStatus.DOWNLOADED.toString() : Reports.ReportStatus.NEW.toString());
        cv.put("body", "This is a body w/o any HTML");
        cv.put("contentType", "text/html; charset=utf-8");
        // Stored as an ISO 8601 text, which loadReport turns back into a Date through the same
        // Iso8601Utils instance.
        cv.put("created", Iso8601Utils.getInstance().formatNow());
        // nextInt(10000) yields 0 to 9999, so remote_id falls between 1000 and 10999.
        cv.put("remote_id", rand.nextInt(10000) + 1000);
        cv.put("subject", "Feedback");

        Uri resultUri = context.getContentResolver().insert(ReportContract.ReportTable.REPORT_URI, cv);

        LOGGER.info("Inserted mocked report to db: {}", resultUri);
    }

    /**
     * This method reads a {@link Report} object from the provided URI.
     *
     * @param context The {@link Context} that shall execute the query.
     * @param uri     The URI the {@link Report} object shall be read from.
     * @return The {@link Report} read from the provided URI, or null if none was found.
     */
    public static Report loadReport(Context context, Uri uri)
    {
        Report report = null;

        //read report from URI:
        if (uri != null)
        {
            Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);

            // When the URI matches several rows, each one is built and the last is returned. With
            // no rows, report stays null.
            while (cursor.moveToNext())
            {
                final Report.Builder reportBuilder = new Report.Builder(cursor.getLong(0));
                reportBuilder.setRemoteId(cursor.getString(1));
                reportBuilder.setSubject(cursor.getString(2));
                // valueOf needs the stored text to match a constant name exactly; any other value
                // throws IllegalArgumentException.
                reportBuilder.setStatus(Reports.ReportStatus.valueOf(cursor.getString(3)));
                reportBuilder.setCreated(Iso8601Utils.getInstance().parseDate(cursor.getString(4)));
                reportBuilder.setBody(cursor.getString(5));
                reportBuilder.setContentType(cursor.getString(6));

                report = reportBuilder.build();

            }

            cursor.close();
        }

        LOGGER.debug("loadReport: {} -> {}", uri, report);
        return report;
    }

}

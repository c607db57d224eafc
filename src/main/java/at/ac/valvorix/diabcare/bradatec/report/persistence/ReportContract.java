/*
 * Exposes the report provider's base content URI and the report table URI beneath it. ReportTable
 * gets its other members from the library ReportColumnsImpl it extends.
 */
package at.ac.valvorix.diabcare.bradatec.report.persistence;

import android.net.Uri;

import app.cache.report.Reports;

public class ReportContract extends Reports
{
    //Provider URI:

    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.reportprovider");


    //Table:

    public static class ReportTable extends ReportColumnsImpl
    {
        public static final Uri REPORT_URI = CONTENT_URI.buildUpon()
                .appendPath("report")
                .build();
    }

}

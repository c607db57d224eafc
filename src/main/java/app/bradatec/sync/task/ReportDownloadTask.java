/*
 * Downloads reports by remote id, skipping those already stored with a body. For each report URI
 * it queries the report table by the URI's last segment. Unless a matching row has a non-null
 * body, it issues a GET to api/v1/feedback/<id>/, handled by a ReportResponseTask. That callback
 * receives this task's status and a SecretCipher. setStatus has to be called before the task runs
 * for the callbacks to receive a status other than NEW.
 */
package app.bradatec.sync.task;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;
import app.crypto.SecretCipher;
import app.net.headers.HttpUtils;

import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;

import java.net.URI;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDownloadTask extends SyncTask {

    private static final Logger logger = LoggerFactory.getLogger(ReportDownloadTask.class);

    /**
     * Status handed to each ReportResponseTask; it defaults to NEW.
     */
    private Reports.ReportStatus status = Reports.ReportStatus.NEW;

    public ReportDownloadTask() {
        super(null);
    }

    private URI buildReportUrl(String remoteId) {
        String url = baseUrl;

        url = HttpUtils.withTrailingSlash(url);

        url += "api/v1/feedback/";
        url += remoteId;

        url = HttpUtils.withTrailingSlash(url);

        return URI.create(url);
    }

    @Override
    protected SyncResult doInBackground(final Uri... uris) {

        saveThreadName();

        for (Uri uri : uris) {
            final Intent intent = new Intent("ACTION_DL_REPORT").setData(uri);
            logger.debug("Will download report {}", uri);

            String id = uri.getLastPathSegment();

            final ContentResolver cr = AppContext.getContext().getContentResolver();
            // The projection computes has_body in SQL as true when body is non-null, so the check
            // below never has to load the body itself.
            Cursor dupes = cr.query(
                    ReportContract.ReportTable.REPORT_URI,
                    new String[]{
                            "remote_id",
                            "body IS NOT null as has_body"
                    },
                    "remote_id = ?",
                    new String[]{id},
                    null
            );
            // Only the first matching row is checked. No row, or a row without a body, leads to a
            // download; a row with a body skips the request.
            if (dupes.moveToNext() && (dupes.getInt(dupes.getColumnIndex("has_body")) > 0)) {
                logger.info("Skipping the download of already available report: {}", id);
            } else {
                // Constructing ReportResponseTask already writes PROCESSING to the report row, so
                // that write happens only for reports that are actually requested.
                final ReportResponseTask callback = new ReportResponseTask(intent);
                callback.setStatus(status);
                callback.setCipher(SecretCipher.getInstance(AppContext.getContext()));

                executeGet(
                        HttpUrl.parse(buildReportUrl(id).toString()),
                        callback
                );
            }
            dupes.close();

            restoreThreadName();
        }

        // don't care about result
        return null;
    }

    public ReportDownloadTask setStatus(Reports.ReportStatus status) {
        this.status = status;
        return this;
    }
}

/*
 * Handles the HTTP response for one report, whose row is the intent's URI, and keeps its status
 * column up to date. Construction marks the row PROCESSING, and a network failure resets it to
 * NEW. A 200 stores the compressed body and content type, and advances the status to DOWNLOADED
 * with a notification when the configured status comes earlier. A 400 or 403 marks the row
 * IGNORED. Any other code resets it to NEW.
 */
package app.bradatec.sync.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.bradatec.sync.BradatecCallback;

import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.diabcare.gui.ReportDialogActivity;
import at.ac.valvorix.herzmobil2.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportResponseTask extends BradatecCallback {

    private static final Logger logger = LoggerFactory.getLogger(ReportResponseTask.class);

    /**
     * Target status for a successful download. onResponse compares it with DOWNLOADED by enum
     * ordinal.
     */
    Reports.ReportStatus status = Reports.ReportStatus.NEW;

    public ReportResponseTask(Intent intent) {
        super(intent);
        updateStatus(Reports.ReportStatus.PROCESSING.name());
    }

    /**
     * Writes the status name to the row at the inherited uri, with no selection. It is used for
     * every status change except the 200 case, which writes the status together with the body.
     */
    private void updateStatus(String status) {
        logger.debug("updateStatus: {} -> {}", uri, status);
        final ContentValues cv = new ContentValues();
        cv.put("status", status);
        AppContext.getContext().getContentResolver().update(uri, cv, null, null);
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        // The row goes back to NEW before the inherited failure handling runs.
        updateStatus(Reports.ReportStatus.NEW.name());
        super.onFailure(call, e);
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        super.onResponse(call, response);

        if (BuildInfo.debuggable) {
            logger.debug("{}: {}", responseCode, responseBody);
        }

        switch (responseCode) {
            case 200:
                final ContentValues cv = new ContentValues();
                // The body is stored in the form StringUtils.compress produces, not as the raw
                // response text.
                cv.put("body", StringUtils.compress(responseBody));
                // A status declared before DOWNLOADED in Reports.ReportStatus is replaced by
                // DOWNLOADED and triggers the notification. A status declared at or after
                // DOWNLOADED is written unchanged, with no notification.
                if (status.ordinal() < Reports.ReportStatus.DOWNLOADED.ordinal()) {
                    cv.put("status", Reports.ReportStatus.DOWNLOADED.toString());
                    showReportNotification(uri);
                } else {
                    cv.put("status", status.toString());
                }
                // getContentType is inherited. The notification above is posted before this row
                // update is written.
                cv.put("contentType", getContentType());

                final ContentResolver cr = AppContext.getContext().getContentResolver();
                final int num = cr.update(uri, cv, null, null);
                logger.debug("Updated rows for report: " + num);

                break;
            case 400:
            case 403:
                logger.warn("The server did send us a response code indicating we shouldn't retry downloading the report (" + responseCode + ") - setting to status IGNORED");
                updateStatus(Reports.ReportStatus.IGNORED.name());
                break;

            default:
                logger.warn("The server didn't send us a successful ({}) response while downloading a report - resetting to status NEW to try again later.", responseCode);
                updateStatus(Reports.ReportStatus.NEW.name());
                break;
        }
        // Reached after every branch of the switch, including the IGNORED and NEW resets.
        sendCompletion();
    }

    /**
     * Builds a VIEW intent for ReportDialogActivity on the report URI, flagged to start in a new
     * task or bring an existing instance to the front. It posts the notification on the report
     * channel, keyed by the MD5 of the URI string, so the same report always gets the same key.
     */
    private void showReportNotification(final Uri uri) {
        Intent intent = new Intent(AppContext.getContext(), ReportDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        intent.putExtra("at.ac.valvorix.diabcare.gui.ReportDialogActivity.EXTRA_META_UX", "REPORT_UX_NOTIFICATION");
        intent.setAction(Intent.ACTION_VIEW);
        new NotificationHelper().notifyWithResourcesOnChannel(
                StringUtils.md5(uri.toString()),
                NotificationHelper.DEFAULT_NOTIFICATION_ID,
                R.string.notif_new_feedback_available_text,
                R.string.notif_new_feedback_available_title,
                R.drawable.feedback_doc_notification,
                intent,
                "at.ac.valvorix.herzmobil2.NOTIFICATION_CHANNEL_REPORT");
    }

    /**
     * Returns this, so the call can be chained.
     */
    public ReportResponseTask setStatus(Reports.ReportStatus status) {
        this.status = status;
        return this;
    }
}

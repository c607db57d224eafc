/*
 * Watches the report content URI and its descendants and, on each change, scans reports in four
 * statuses. Reports without a body are downloaded through ReportDownloadTask once per observer
 * instance, and progress is signalled to an optional ResultReceiver through integer result codes.
 * register creates and subscribes an instance and sends code 1, onChange does the scan, and
 * unregister unsubscribes the instance and sends code 2. The set of handled remote ids lives only
 * in the instance, so a newly registered observer may download the same report again.
 */
package app.report.observer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;
import app.bradatec.sync.task.ReportDownloadTask;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is responsible for receiving report content changes and enqueueing report
 * download tasks as needed.
 */
public class ReportContentObserver extends ContentObserver {

    private static final Logger logger =
            LoggerFactory.getLogger(ReportContentObserver.class);
    /**
     * Remote ids for which this instance has already started a download; keeps repeated change
     * notifications from starting duplicate tasks.
     */
    private final HashSet<Integer> handledIds;
    /**
     * Optional; when null, every send below is skipped.
     */
    private ResultReceiver receiver = null;

    // always use the main Looper
    public ReportContentObserver() {
        // Binding the handler to the main looper makes onChange run on the main thread, whichever
        // thread registers the observer.
        super(new Handler(Looper.getMainLooper()));
        logger.debug("Creating report content observer");
        this.handledIds = new HashSet<>();
    }

    /**
     * Register a report content observer to download new reports
     */
    public static ContentObserver register(ResultReceiver receiver) {
        logger.debug("Registering content observer for reports with receiver" +
                ": {}", receiver);
        ReportContentObserver observer = new ReportContentObserver();
        observer.setReceiver(receiver);
        // notifyForDescendants is true, so changes to a single report URI below REPORT_URI also
        // trigger onChange.
        AppContext.getContext().getContentResolver().registerContentObserver(
                ReportContract.ReportTable.REPORT_URI, true,
                observer);
        if (observer.receiver != null) {
            observer.receiver.send(1, null);
        }
        return observer;
    }

    public void setReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        logger.debug("Report content changed - self:" + selfChange);
        logger.debug("detected w/ " + this);
        // has_body is computed by SQL as 1 when body is set and 0 otherwise; rows with any other
        // status never reach the loop.
        Cursor c = AppContext.getContext().getContentResolver().query(ReportContract.ReportTable.REPORT_URI,
                new String[]{
                        "remote_id",
                        "status",
                        "body IS NOT null as has_body"
                },
                "status IN ( ? , ? , ? , ?)",
                new String[]{Reports.ReportStatus.NEW.toString(),
                        Reports.ReportStatus.DOWNLOADED.toString(),
                        Reports.ReportStatus.VIEWED.toString(),
                        Reports.ReportStatus.CONFIRMED.toString()}, null);

        int statusId = c.getColumnIndex("status");
        int bodyId = c.getColumnIndex("has_body");
        boolean downloaded = false;

        while (c.moveToNext()) {
            Reports.ReportStatus status =
                    Reports.ReportStatus.valueOf(c.getString(statusId));
            switch (status) {
                case CONFIRMED:
                case VIEWED:
                case NEW:

                    Uri u = ReportContract.ReportTable.REPORT_URI.buildUpon()
                            .appendPath(c.getString(c.getColumnIndex("remote_id")))
                            .build();

                    // The id is taken back from the built URI, so remote_id must parse as an
                    // integer.
                    Integer rId = Integer.valueOf(u.getLastPathSegment());
                    // check if we care about this report at all

                    if (handledIds.contains(rId)) {
                        logger.debug("Already handled the remote report {} with this" +
                                " content observer", rId);
                        // continue applies to the enclosing while loop and skips to the next row.
                        continue;
                    }

                    // download only reports which haven't been downloaded before
                    if (c.getInt(bodyId) <= 0) {
                        logger.debug("Got report to download: {}", u);
                        handledIds.add(rId);

                        ReportDownloadTask dlTask = new ReportDownloadTask();
                        dlTask.setStatus(status);

                        dlTask.execute(u);

                        // tell the receiver that a new report was found
                        if (receiver != null) {
                            // Code 3 is sent only for NEW reports; CONFIRMED or VIEWED reports
                            // without a body are downloaded silently.
                            if (Reports.ReportStatus.NEW.equals(status)) {
                                receiver.send(3, null);
                            }
                        }
                    } else {
                        logger.debug("Report already available: {}", u);
                    }

                    break;
                case DOWNLOADED:
                    logger.debug("Got a downloaded report");
                    // Sent once per DOWNLOADED row, so three such rows send code 4 three times.
                    if (receiver != null) {
                        // if a report got downloaded, send this
                        receiver.send(4, null);
                    }
                    downloaded = true;
                    break;
                default:
                    break;
            }
        }
        c.close();

        // if a receiver exists and no downloaded report has been available
        // report that
        if (!downloaded && receiver != null) {
            receiver.send(5, null);
        }
    }

    /**
     * Unregisters an active observer for new reports
     *
     * @param observer the observer to unregister
     */
    public static void unregister(ContentObserver observer) {
        logger.debug("Unregistering content observer for reports: {} ",
                observer);
        if (observer != null) {
            AppContext.getContext().getContentResolver()
                    .unregisterContentObserver(observer);
            try {
                // Observers of other classes fail the cast and the exception is logged; they have
                // already been unregistered above.
                if (((ReportContentObserver)observer).receiver != null) {
                    ((ReportContentObserver)observer).receiver.send(2, null);
                }
            } catch (ClassCastException e) {
                logger.error("Couldn't tell the receiver that we " +
                        "unregistered the content observer (not a report " +
                        "observer): {}" + observer);
            }
        }
    }
}

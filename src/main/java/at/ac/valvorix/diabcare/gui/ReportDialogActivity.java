/*
 * Shows one report opened through a VIEW intent and lets the user acknowledge it. onCreate loads
 * the report from the intent's URI, writes its HTML body to a cache file, wires the confirm button
 * and creates a main-looper handler. Each onResume enables NFC dispatch and asks a
 * LocalAuthenticator for access; the report is rendered at once when access is granted, or later
 * when a reply message with what 100 reaches AuthenticatorCallback. For unconfirmed reports the
 * button state then follows the WebView's laid-out height against the scroll view. Clicking the
 * button marks an unconfirmed report VIEWED, starts ConfirmReportTask, cancels its notification
 * and finishes; onDestroy deletes the cache file.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.gui.ScrollAwareScrollView;
import at.ac.valvorix.diabcare.bradatec.report.persistence.Report;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract.ReportTable;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportProvider;
import at.ac.valvorix.herzmobil2.R;
import app.auth.ui.LocalAuthenticator;
import app.bradatec.config.AppContext;
import app.cache.report.Reports.ReportStatus;
import app.haptics.Haptics;
import app.nfc.NfcHelper;
import app.bradatec.sync.task.ConfirmReportTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDialogActivity extends Activity {

    /**
     * Shared with the static nested WebViewLayoutListener and ConfirmClickListener;
     * AuthenticatorCallback keeps its own logger.
     */
    static final Logger log = LoggerFactory.getLogger(ReportDialogActivity.class);

    private WebView webView;

    ScrollAwareScrollView scrollView;

    ProgressBar progressBar;

    private Button confirmButton;

    private TextView subjectView;

    private Report report;

    /**
     * Points back at this activity with SINGLE_TOP and is handed to NfcHelper.enableDispatch on
     * every resume.
     */
    private PendingIntent selfIntent;

    /**
     * Null when writeTempFile failed or onCreate returned early; showReport then loads the bundled
     * failure page and onDestroy skips deletion.
     */
    private File reportFile;

    private LocalAuthenticator authenticator;

    /**
     * Replies to it go to AuthenticatorCallback; onResume gives the authenticator a fresh message
     * from it on each resume.
     */
    private Handler handler;

    /**
     * Only set by updateButton for reports not yet confirmed, and removed from the WebView in
     * onPause.
     */
    private View.OnLayoutChangeListener layoutListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PiwikAnalytics.init(this);

        log.debug("onCreate - intent: " + getIntent());

        // Window features must be requested before setContentView, so this stays ahead of the
        // layout inflation below.
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);

        //this activity should only be called through a VIEW action
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            log.warn("We have not been started with ACTION_VIEW - finishing (nothing to do)");
            finish();
            return;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on every
        // creation; SINGLE_TOP keeps a dispatched tag from stacking a second instance on top of
        // this one.
        selfIntent = PendingIntent.getActivity(this, 0, new Intent(this, ReportDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);

        //we'll get the report through the URI of the intent
        Uri reportUri = getIntent().getData();
        report = ReportProvider.loadReport(this, reportUri);

        // Runs before the null check, so the analytics event is tracked even when no report could
        // be loaded.
        if (getIntent().hasExtra("at.ac.valvorix.diabcare.gui.ReportDialogActivity.EXTRA_META_UX")) {
            PiwikAnalytics.trackEvent("Report",
                    getIntent().getStringExtra("at.ac.valvorix.diabcare.gui.ReportDialogActivity.EXTRA_META_UX"));
        }

        // Returning here skips setContentView and all field setup, so the view fields, reportFile
        // and handler all stay null.
        if (report == null) {
            log.error("No report to show - finish");
            finish();
            return;
        }

        setContentView(R.layout.report_dialog);

        subjectView = findViewById(R.id.report_dlg_subject);
        webView = findViewById(R.id.report_dlg_content);
        confirmButton = findViewById(R.id.report_dlg_bt_confirm);
        progressBar = findViewById(android.R.id.progress);
        scrollView = findViewById(R.id.report_dlg_content_container);

        // May yield null; the report is not shown until the authenticator grants access.
        reportFile = writeTempFile(report);

        confirmButton.setOnClickListener(new ConfirmClickListener(report));

        // The weak reference keeps a pending authenticator reply from holding a destroyed activity
        // in memory.
        handler = new Handler(Looper.getMainLooper(), new AuthenticatorCallback(new WeakReference<>
                (this)));

        // Safe to dereference report here because the null case returned above.
        adjustScrollHeight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.reportFile != null) {
            boolean deleted = reportFile.delete();
            log.debug("Report at {} deleted: {}", reportFile.getAbsolutePath(), deleted);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground NFC dispatch is only wanted while visible; onResume enables it again.
        NfcHelper.disableDispatch(this);
        if (layoutListener != null) {
            webView.removeOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume");
        NfcHelper.enableDispatch(this, selfIntent);
        // Created once per activity instance and reused on later resumes.
        if (authenticator == null) {
            this.authenticator = new LocalAuthenticator(this);
        }
        // A Message can be delivered only once, so each resume hands over a new one whose target
        // is this handler.
        authenticator.setReplyMessage(handler.obtainMessage());

        // When this returns false, display waits for the reply handled by AuthenticatorCallback.
        if (authenticator.authenticateFromIntent()) {
            log.debug("Authenticator has allowed access");
            showReport();
        }

        // Counts the resume itself as user activity for the inactivity timer.
        onUserInteraction();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer itimer = InactivityTimer.getInstance();
        itimer.onUserActivity(this);
    }

    private void showReport() {
        String url = "file:///android_asset/report_fail.html";
        if (reportFile != null) {
            url = "file:///" + reportFile.getAbsolutePath();
        }
        webView.loadUrl(url);

        if (this.report != null) {
            subjectView.setText(this.report.getSubject());
            // From API 23 the content is revealed through a visual state callback that fires once
            // the WebView has drawn what was loaded above; Long.parseLong throws
            // NumberFormatException if the remote id is not a decimal number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                long requestId = Long.parseLong(this.report.getRemoteId());
                log.debug("posting visual state callback for {}", requestId);
                webView.postVisualStateCallback(requestId, new ReportVisualStateCallback(this));
            } else {
                // Older platforms reveal the content and set the button immediately.
                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                updateButton();
            }
        }
    }

    final void updateButton() {
        if (this.report != null) {
            /*check for reports that have not been viewed before*/
            log.debug("Update bt - Status of report: " + this.report.getStatus().ordinal());
            log.debug("ScrollView Height: " + scrollView.getHeight());
            log.debug("WebView Height: " + webView.getHeight());
            // Relies on the declaration order of ReportStatus: every constant declared before
            // CONFIRMED counts as not yet confirmed.
            if (this.report.getStatus().ordinal() < ReportStatus.CONFIRMED.ordinal()) {
                confirmButton.setEnabled(false);
                confirmButton.setText(R.string.report_button_confirm);
                // From here on the listener decides the enabled state on each layout change of the
                // WebView.
                layoutListener = new WebViewLayoutListener(scrollView, confirmButton);

                webView.addOnLayoutChangeListener(layoutListener);
            } else {
                // Already confirmed reports get an enabled OK button that only closes the dialog.
                confirmButton.setText(R.string.report_button_ok);
                confirmButton.setEnabled(true);
            }
            log.debug("button updated");
        } else {
            log.error("No report to update button for");
        }
    }

    private void adjustScrollHeight() {
        if (this.report.isShort()) {
            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
            // Integer division of the layout height, so for example 601 becomes 300; this runs in
            // onCreate, before the first layout pass.
            lp.height = lp.height / 2;
        }
    }

    /**
     * Write the content of the report back into a temp file for proper rendering
     *
     * @param report the report to render
     */
    private File writeTempFile(Report report) {
        // Named after the remote id in the app cache directory, e.g. id 42 gives "42.html";
        // Locale.US keeps the formatting independent of the device locale, and reopening the same
        // report overwrites the earlier file.
        File tmpFile = new File(AppContext.getContext().getCacheDir(), String.format(Locale.US,
                "%s.html", report.getRemoteId()));
        OutputStreamWriter out = null;
        try {
            // FileOutputStream truncates an existing file; the writer uses the platform default
            // charset.
            out = new OutputStreamWriter(new FileOutputStream(tmpFile));
            out.write(report.getBody());
            out.flush();
            return tmpFile;
        } catch (FileNotFoundException e) {
            // Returns null straight away; the finally block still runs, with out still null.
            log.error("Couldn't create a temp file for viewing the report {}", e);
            return null;
        } catch (IOException e) {
            // Other write errors fall through to the final return null after the finally block has
            // closed the writer.
            log.error("Error creating a temp file for viewing the report {}", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("Couldn't close writer to temp file for report: {}", report);
                }
            }
        }
        return null;
    }

    /**
     * Compares the WebView's laid-out height with the scroll view's measured height to decide
     * whether the button can be enabled yet.
     */
    static class WebViewLayoutListener implements View.OnLayoutChangeListener {

        private final ScrollAwareScrollView scrollView;
        final Button button;

        WebViewLayoutListener(ScrollAwareScrollView scrollView, Button button) {
            this.scrollView = scrollView;
            this.button = button;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {

            log.debug("WV.onLayoutChange: {} {}", top, bottom);
            // Example: top 0 and bottom 1800 against a measured scroll view of 900 needs
            // scrolling, so the button stays disabled; bottom 600 fits and enables it.
            int contentHeight = bottom - top;
            if (contentHeight > 0) {
                log.debug("calculated positive height - evaluate against scrollview");
                log.debug("ScrollView Height: " + scrollView.getHeight());
                if (contentHeight > scrollView.getMeasuredHeight()) {

                    log.debug("WebView is larger than scrollView -> needs scrolling");
                    this.button.setEnabled(false);

                    // The scroll view gets a bottom-reached listener carrying a runnable built
                    // from this listener, which gives that runnable access to the button.
                    scrollView.setScrollViewListener(new ScrollAwareScrollView
                            .BottomReachedListener(new EnableReadButtonRunnable(this)));
                } else {
                    //otw the whole webView is visible
                    log.debug("the whole webView is visible");
                    this.button.setEnabled(true);
                }
            } else {
                // A zero or negative height means the content is not laid out yet, so the button
                // stays disabled.
                this.button.setEnabled(false);
            }
        }
    }

    /**
     * Helper class to hold the actions to take when the user clicks on the OK button to confirm/view
     * a report.
     */
    private static final class ConfirmClickListener implements View.OnClickListener {

        /**
         * Captured at construction, so later changes to the activity's report field are not seen
         * here.
         */
        private final Report report;
        private NotificationHelper notificationHelper;

        /**
         * Constructor
         *
         * @param report the report to confirm once the button is clicked
         */
        public ConfirmClickListener(Report report) {
            this.report = report;
            this.notificationHelper = new NotificationHelper();
        }

        @Override
        public void onClick(View v) {

            Haptics.getInstance(v.getContext()).vibrateShort();

            log.debug("onClick for report: {}", this.report);
            // Only unconfirmed reports are written back and have their notification cancelled; the
            // activity finishes in both branches.
            if (this.report.getStatus().ordinal() < ReportStatus.CONFIRMED.ordinal()) {
                confirmReport();
                cancelNotification();
            } else {
                log.debug("You've viewed an already viewed report");
            }
            ((Activity) v.getContext()).finish();
        }

        private void cancelNotification() {
            log.debug("Cancel notification for {}", report);
            // The notification tag is the MD5 of REPORT_URI with the remote id appended, paired
            // with DEFAULT_NOTIFICATION_ID.
            Uri notificationUri = ReportTable.REPORT_URI.buildUpon().appendPath(
                    report.getRemoteId()).build();

            notificationHelper.cancelNotification(StringUtils.md5(notificationUri.toString()),
                    NotificationHelper.DEFAULT_NOTIFICATION_ID);
        }

        /**
         * Mark the current report as VIEWED and start the confirmation task for it
         */
        private void confirmReport() {
            log.debug("Confirming report {}", report);
            ContentValues cv = new ContentValues();
            // The local status is set to VIEWED, not CONFIRMED, through the content resolver
            // before the task is started with the same per-report URI.
            cv.put("status", ReportStatus.VIEWED.name());
            Uri confirmUri = ReportTable.REPORT_URI.buildUpon().appendPath(
                    report.getRemoteId()).build();
            // Uses the application context from AppContext, not the clicked view's context.
            AppContext.getContext().getContentResolver().update(confirmUri, cv, null, null);
            new ConfirmReportTask().execute(confirmUri);
        }
    }

    private static final class AuthenticatorCallback implements Handler.Callback {

        private static final Logger log = LoggerFactory.getLogger(AuthenticatorCallback.class);

        private final WeakReference<ReportDialogActivity> activityRef;


        public AuthenticatorCallback(WeakReference<ReportDialogActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Only what 100 is acted on; any other message is logged and dropped.
            if (msg.what != 100) {
                log.warn("Unexpected message in LocalAuthenticatorCallback {}", msg);
            } else {
                // By the time the reply arrives the activity may have been collected, be finishing
                // or be destroyed; showing the report is skipped in each of those cases.
                if (activityRef.get() == null || activityRef.get().isFinishing() || activityRef
                        .get().isDestroyed()) {
                    log.error("No (active) activity context to show the report in");
                } else {
                    try {
                        activityRef.get().showReport();
                    } catch (IllegalStateException e) {
                        log.error("Couldn't show report after user has been authenticated "
                                + "locally", e);
                    }
                }
            }
            // Returns true for every message, so the handler's own handleMessage never runs.
            return true;
        }
    }

}

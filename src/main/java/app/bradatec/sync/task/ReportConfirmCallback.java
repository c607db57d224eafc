/*
 * Marks a report row as confirmed after the server accepts the report confirmation. A successful
 * response updates the status column of the row at the callback's uri to CONFIRMED through the
 * content resolver. Completion is sent whether or not the request succeeded.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;

public class ReportConfirmCallback extends BradatecCallback {
    private static final Logger logger = LoggerFactory.getLogger(ReportConfirmCallback.class);

    public ReportConfirmCallback(Intent request) {
        super(request);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            ContentValues val = new ContentValues();
            // The enum's toString is stored unchanged, not lower-cased as in the JSON sent to the
            // server.
            val.put("status", Reports.ReportStatus.CONFIRMED.toString());
            int updatedRows = AppContext.getContext().getContentResolver().update(uri, val, null, null);
            logger.debug("Updated rows while confirming report: {}", updatedRows);
        }
        sendCompletion();
    }
}

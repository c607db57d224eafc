/*
 * Handles the server's reply to an event confirmation. On success it records the CONFIRMED status
 * and the response body as the event's result. Completion is sent in every case.
 */
package app.bradatec.sync.task;

import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.diabcare.provider.EventContract;

/**
 * Confirm an Event
 * provides the after behavior for HttpCall
 */
public class EventConfirmCallback extends BradatecCallback {
    public EventConfirmCallback(Intent request) {
        super(request);
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);

        if (response.isSuccessful()) {
            // responseBody is read only after super.onResponse has run, and it is stored as the
            // event result.
            EventContract.setResult(uri, EventContract.EventStatus.CONFIRMED, responseBody);
        }
        sendCompletion();
    }
}

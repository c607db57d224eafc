/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served):
 * holds the message id (extra "google.message_id") and the data map (every other string extra).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        messageId = bundle != null ? bundle.getString("google.message_id") : null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (!"google.message_id".equals(key) && bundle.get(key) instanceof String) {
                    data.put(key, bundle.getString(key));
                }
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }
}

// Stand-in for Firebase Messaging's RemoteMessage, made from the extras of the push intent.
// Extras: "from" is the sender, "gcm.notification.title" and "gcm.notification.body" the
// notification (none when both are absent), and every other extra not starting with "gcm." or
// "google." is a data entry (its value as a String).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras == null)
            extras = new Bundle();
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            // The SDK also keeps "message_type" and "collapse_key" out of the data, but this stub
            // treats them as data entries.
            if (key.equals("from") || key.startsWith("gcm.") || key.startsWith("google."))
                continue;
            Object value = extras.get(key);
            // The SDK keeps only String values as data, but here any non-null extra becomes one
            // through String.valueOf.
            if (value != null)
                data.put(key, String.valueOf(value));
        }
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

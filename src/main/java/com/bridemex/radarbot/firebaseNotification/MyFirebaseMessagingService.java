package com.bridemex.radarbot.firebaseNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.NotificationHelper;

import java.util.Map;

/**
 * Recibe mensajes del servicio de notificacion push de firebase
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM Service", "+++ From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null)
            Log.d("FCM Service", "+++ Notification Message Body: " + remoteMessage.getNotification().getBody());

        // The running MainActivity gets the data first; a system notification is posted only when
        // there is no instance or its handler returns false, and the message has a notification part.
        boolean handled = false;
        if (MainActivity.instance != null) {
            Map<String, String> data = remoteMessage.getData();
            Bundle bundle = new Bundle();
            // A message without a data map still passes an empty bundle, so the handler never
            // receives null.
            if (data != null) {
                for(String key : data.keySet()) {
                    String value = data.get(key);
                    bundle.putString(key, value);
                }
            }
            handled = MainActivity.instance.handleNotificationData(bundle);
        }

        if (!handled && remoteMessage.getNotification() != null) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            Notification note = NotificationHelper
                    .buildNotification(this)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .build();
            // The fixed id 0 makes each unhandled message replace the previous notification
            // instead of adding another.
            notificationManager.notify(0, note);
        }
    }
}

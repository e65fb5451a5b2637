/*
 * Delivers push messages by starting MyFirebaseMessagingService with the message fields as intent
 * extras and idling the main looper, then checks what the app did. A GIFT turns on its feature and
 * shows a dialog, and a repeated gift shows nothing. Other types post a notification only when
 * they carry a title and body. A gift can also arrive inside the main screen's launch intent, as
 * from a tapped notification.
 */
package com.bridemex.radarbot;

import static com.bridemex.radarbot.ProUpgradeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bridemex.radarbot.firebaseNotification.MyFirebaseMessagingService;
import com.radar.germany.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push messages: the messaging service started with the push's extras, as the Firebase
 * Messaging stand-in delivers them.
 */
public class PushTest extends AppTest {

    static void push(String... extras) {
        Intent intent = new Intent();
        // Extras come in key, value pairs. An odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // startCommand runs the service's handling, and idle then runs anything it posted to the
        // main looper before the checks.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aGiftEnablesItsFeatureAndOtherMessagesNotify() {
        MainActivity main = AdsTest.startMain().get();
        assertFalse(AppFeatures.isFeatureEnabled(main, "gift_night_themes"));

        push("TYPE", "GIFT", "GIFT_ID", "gift_night_themes",
                "gcm.notification.title", "Gift", "gcm.notification.body", "For you");
        assertTrue(AppFeatures.isFeatureEnabled(main, "gift_night_themes"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.gift_night_themes_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Although the gift carries a title and body, no notification with id 0 is posted; the
        // dialog is its only sign.
        assertNull(shadowOf(notifications()).getNotification(0));

        // The same gift again is no news: no second alert.
        alert.dismiss();
        push("TYPE", "GIFT", "GIFT_ID", "gift_night_themes",
                "gcm.notification.title", "Gift", "gcm.notification.body", "For you");
        // The latest dialog is still the dismissed one, so no new dialog was created.
        assertSame(alert, ShadowDialog.getLatestDialog());

        push("TYPE", "NEWS"); // data only: nothing to notify
        assertNull(shadowOf(notifications()).getNotification(0));
        push("TYPE", "NEWS", "gcm.notification.title", "New radars", "gcm.notification.body", "Bayern updated");
        // Id 0 is where the message's notification lands. Its title and text are read from the
        // notification extras.
        Notification note = shadowOf(notifications()).getNotification(0);
        assertEquals("New radars", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bayern updated", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aGiftTappedInTheNotificationIsGivenWhenTheMainScreenResumes() {
        AdsTest.returningUser();
        RuntimeEnvironment.getApplication().getSharedPreferences("TUTORIAL", 0)
                .edit().putBoolean("isShowTutorial", true).commit(); // not the first start
        // The gift sits in a Bundle under the FCM_DATA extra of the intent that starts the main
        // screen.
        Bundle data = new Bundle();
        data.putString("TYPE", "GIFT");
        data.putString("GIFT_ID", "gift_free_updates");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.bridemex.radarbot_free.FCM_DATA", data);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idle after setup lets the gift be applied and its dialog shown before the checks.
        idle();

        assertTrue(AppFeatures.isFeatureEnabled(main, "gift_free_updates"));
        assertEquals(main.getString(R.string.gift_free_updates_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}

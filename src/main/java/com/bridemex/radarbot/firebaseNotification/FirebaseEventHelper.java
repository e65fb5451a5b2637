/*
 * Reads the "TYPE" and "GIFT_ID" strings from a notification data bundle and logs Firebase
 * Analytics events by name. A gift is granted by asking AppFeatures to enable the feature named by
 * the gift id. Only when that succeeds is an event named "get_" plus the id logged, through
 * buildGetEventName and logEvent.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridemex.radarbot.AppFeatures;

public class FirebaseEventHelper {

    private static final String logTag = FirebaseEventHelper.class.getSimpleName();

    public static String getType(Bundle data) {
        return data.getString("TYPE");
    }

    public static void logEvent(Context context, String type) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if (firebaseAnalytics != null) {
            Log.d(logTag, "sendEvent: " + type);
            // The event is logged with no parameters, only its name.
            firebaseAnalytics.logEvent(type, null);
        }
    }

    public static String getGiftId(Bundle data) {
        return data.getString("GIFT_ID");
    }

    /**
     * Returns false and logs nothing when AppFeatures refuses the id; for giftId "pro" a success
     * logs the event "get_pro".
     */
    public static boolean giveGift(Context context, String giftId) {
        if (AppFeatures.enableFeature(context, giftId)) {
            Log.d(logTag, "giveGift: " + giftId);
            logGetEvent(context, giftId);
            return true;
        }
        return false;
    }

    public static String buildGetEventName(String giftId) {
        return "get_" + giftId;
    }

    public static void logGetEvent(Context context, String giftId) {
        String eventName = buildGetEventName(giftId);
        logEvent(context, eventName);
    }
}

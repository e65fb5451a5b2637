/*
 * Stores per-feature on/off flags in the private APP_FEATURES preferences and reads them back. A
 * local AppFeatureValueChangedMessage broadcast goes out only when a call changes a flag's
 * effective value.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class AppFeatures {
    private static  SharedPreferences getPrefs (Context context) {
        return context.getSharedPreferences("APP_FEATURES", Context.MODE_PRIVATE);
    }

    public static boolean isFeatureEnabled(Context context, String feature) {
        // Every feature reads as enabled while RadarHelper.isProUpgraded() is false. Otherwise the
        // stored flag decides, and a key that was never written reads false.
        return !RadarHelper.isProUpgraded() || getPrefs(context).getBoolean (feature, false);
    }

    public static boolean setFeatureEnabled(Context context, String feature, boolean enabled) {
        boolean has = isFeatureEnabled(context, feature);
        // The request is compared with the effective value, so with no pro upgrade a call to
        // enable writes nothing and returns false.
        boolean changed = has != enabled;
        if (changed) {
            getPrefs(context).edit().putBoolean (feature, enabled).apply();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("AppFeatureValueChangedMessage"));
        }

        return changed;
    }

    public static boolean enableFeature(Context context, String feature) {
        return setFeatureEnabled(context, feature, true);
    }
}

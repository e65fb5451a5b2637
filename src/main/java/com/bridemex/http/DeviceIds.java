/*
 * Gives the app one random UUID string, made lazily and stored in private preferences.
 */
package com.bridemex.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIds {

    /**
     * A random id made on the first call and kept in the DEVICE_IDS preferences, so it stays the
     * same from run to run until the app data is cleared.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DEVICE_IDS", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, and the method is synchronized on the class, so two
            // first calls in one process cannot store different ids.
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }
}

/*
 * Wraps Firebase Remote Config for the app's tunable flags. fetchRemoteConfig installs the XML
 * defaults, fetches with a 60-second cache and activates the values on success. The getters read
 * the shared FirebaseRemoteConfig instance directly, so before activation they return the
 * defaults. They return the defaults too if the fetch fails.
 */
package com.bridemex.radarbot;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.radar.germany.R;

public class RemoteConfig
{
    /**
     * Set by fetchRemoteConfig and used only in its completion listener; the getters call
     * getInstance() themselves.
     */
    private static FirebaseRemoteConfig remoteConfig;

    public static void fetchRemoteConfig()
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // In seconds: a fetch within 60 seconds of the previous one is served from cache.
        long cacheExpiration =  60;
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        if (task.isSuccessful())
                        {
                            // Fetched values stay invisible to the getters until they are
                            // activated here.
                            remoteConfig.activateFetched();

                            Log.d("+++ REFRESH",""+getRefreshIntervalMillis());
                            Log.d("+++ SHOW TUTORIAL",""+shouldShowTutorial());
                            Log.d("+++ SHOW INTERSTITIAL",""+shouldShowInterstitial());
                            Log.d("***",""+shouldHideLockedOptions());
                        }
                    }

        });
    }

    public static long getRefreshIntervalMillis()
    {
        // The remote value is in seconds; for example 30 becomes 30000 ms.
        return FirebaseRemoteConfig.getInstance().getLong("interval_refresh_alerts") * 1000L;
    }

    public static boolean shouldShowTutorial()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean("show_tutorial_start");
    }

    public static boolean shouldShowInterstitial()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean("show_interstitial_first_use");
    }

    public static boolean willChurn()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean("will_churn");
    }

    public static boolean shouldHideLockedOptions()
    {
        // Reads the value twice, once to log it and once to return it.
        Log.d("*** hide_locked_options",""+FirebaseRemoteConfig.getInstance().getBoolean("hide_locked_options"));
        return FirebaseRemoteConfig.getInstance().getBoolean("hide_locked_options");
    }

    public static String getGiftPolicy()
    {
        return FirebaseRemoteConfig.getInstance().getString("gift_policy");
    }
}

/*
 * Listens for the system broadcast sent when system dialogs close, and turns its reason extra into
 * callbacks for the home key and the recent-apps key. startWatch and stopWatch register and
 * unregister a single receiver on the given context. A flag keeps each call from taking effect
 * twice in a row. The listener can be set or replaced at any time, because the receiver reads it
 * on each broadcast.
 */
package com.renroren.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {
    static final String TAG = HomeKeyWatcher.class.getSimpleName();

    public interface HomeKeyListener {

        void onHomePressed();

        void onRecentApps();
    }

    private Context context;
    private IntentFilter intentFilter;
    private CloseDialogReceiver receiver;

    private HomeKeyListener homeKeyListener;
    private boolean watching;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiver = new CloseDialogReceiver();
    }

    /**
     * Returns this so the call can be chained with startWatch.
     */
    public HomeKeyWatcher setHomeKeyListener(HomeKeyListener homeKeyListener) {
        this.homeKeyListener = homeKeyListener;
        return this;
    }

    /**
     * The watching flag means repeated calls register the receiver only once. Pair every start
     * with stopWatch before the context goes away.
     */
    public HomeKeyWatcher startWatch() {
        if (!watching) {
            Log.d(TAG, "startWatch()");
            context.registerReceiver(receiver, intentFilter);
            watching = true;
        }

        return this;
    }

    /**
     * Unregisters only while registered, since Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void stopWatch() {
        if (watching) {
            Log.d(TAG, "stopWatch()");
            context.unregisterReceiver(receiver);
            watching = false;
        }
    }

    class CloseDialogReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String globalActionsValue = "globalactions";
        final String recentAppsValue = "recentapps";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);

                // Broadcasts without a reason extra are ignored.
                if (reason != null) {
                    Log.d(TAG, "action:" + action + ",reason:" + reason);

                    // Any reason other than the home key or recent-apps values is only logged and
                    // raises no callback.
                    if (homeKeyListener != null) {
                        if (reason.equals(homeKeyValue)) {
                            homeKeyListener.onHomePressed();
                        } else if (reason.equals(recentAppsValue)) {
                            homeKeyListener.onRecentApps();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Stops the tracker service when it receives a broadcast whose action is "ACTION_GPSTRACKER_STOP";
 * other actions are ignored.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if( action.equals( "ACTION_GPSTRACKER_STOP" ) ) {
            RadarApp.stopTracker(context);
        }
    }
}

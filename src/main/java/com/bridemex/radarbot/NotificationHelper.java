/*
 * Builds the base notification builder with the app's icon and accent colour. On Android O and
 * newer it first ensures a low-importance notification channel with accent-coloured lights exists
 * and binds the builder to it. On older versions the channel id stays null.
 */
package com.bridemex.radarbot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.radar.germany.R;

public class NotificationHelper
{
    /**
     * Creates the channel only if it does not exist yet, so repeated calls keep whatever settings
     * the existing channel has.
     */
    private static void createChannel(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr.getNotificationChannel("com.bridemex.radarbot_free.Radarbot") == null)
            {
                // Uses the theme-aware getColor overload, which only runs inside this API-level
                // check.
                int color = ctx.getResources().getColor(R.color.accent, null);

                NotificationChannel channel = new NotificationChannel(
                        "com.bridemex.radarbot_free.Radarbot","Radarbot", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.setLightColor(color);
                mgr.createNotificationChannel(channel);
            }
        }
    }

    public static NotificationCompat.Builder buildNotification(Context ctx)
    {
        // Stays null below O, where channels do not exist and the builder ignores the id.
        String channelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createChannel(ctx);
            channelId = "com.bridemex.radarbot_free.Radarbot";
        }

        return new NotificationCompat.Builder(ctx,channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ctx.getResources().getColor(R.color.accent));
    }
}

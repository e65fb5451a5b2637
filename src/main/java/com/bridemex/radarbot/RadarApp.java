/*
 * Holds application-wide state and reactions. At startup it stores itself for static access and
 * chains a crash handler that stops the tracker service before passing the crash on. It registers
 * local broadcast receivers for app pause and resume, which stop the tracker or refresh its
 * notification and overlay according to settings. Static startTracker and stopTracker keep a
 * running flag that mirrors only calls made through them. It also offers resource lookup by name
 * and a location permission check.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class RadarApp extends Application
                      implements Thread.UncaughtExceptionHandler {

    private static RadarApp instance;
    /**
     * Reflects only calls to startTracker and stopTracker, not the service's real state.
     */
    private static boolean serviceRunning;

    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPauseApp();
        }
    };

    BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResumeApp();
        }
    };

    public static RadarApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;
        Log.d("APP", "onCreate()");

        // The previous handler is saved before this one is installed, so crashes can still be
        // passed on to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( this );
        LocalBroadcastManager.getInstance(this).registerReceiver( pauseReceiver, new IntentFilter("com.renroren.activity.PauseAppMessage") );
        LocalBroadcastManager.getInstance(this).registerReceiver( resumeReceiver, new IntentFilter("com.renroren.activity.ResumeAppMessage" ));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error )
    {
        Log.d("APP", "uncaughtException: " + error.getLocalizedMessage() );

        GPSTracker tracker = GPSTracker.instance;
        if( tracker != null )
        {
            // Stops the tracker and removes its notification, so neither is left behind after a
            // crash.
            tracker.stopSelf();
            tracker.removeNotification();
        }

        if( defaultExceptionHandler != null ) {
            defaultExceptionHandler.uncaughtException(thread, error );
        } else System.exit(-1);
    }

    private void onPauseApp()
    {
        Log.d("APP", "onPauseApp()");

        Settings2 settings = Settings2.getInstance();
        // Without background GPS, leaving the app stops the tracker; with it, the tracker keeps
        // running and its notification is refreshed.
        if( !settings.backgroundGps ) {
            // Detener servicio
            stopTracker( this );
        }
        else
        {
            // Refrescar notificación del servicio
            if( GPSTracker.instance != null) {
                GPSTracker.instance.updateNotification();

                // Background alerts are refreshed only when the current activity has flag 121.
                if( BaseActivity.current().hasFlag(121) ) {
                    GPSTracker.instance.updateBackgroundAlerts();
                }
            }

        }

        if( BaseActivity.current().hasFlag(112) ) {
            RadarHelper.warnOverlayLocked( RadarApp.this );
        }
    }

    private void onResumeApp()
    {
        Log.d("APP", "onResumeApp()");

        if( GPSTracker.instance != null )
        {
            GPSTracker.instance.updateNotification();
            // Coming back to the app turns off the tracker overlay.
            GPSTracker.instance.stopOverlay();
        }
    }

    public static ComponentName startTracker( Context context )
    {
        ComponentName  cn = context.startService( new Intent(context, GPSTracker.class) );
        // startService returns null when the service can't be found, so the flag is false in that
        // case.
        serviceRunning = cn != null;
        return cn;
    }

    public static boolean stopTracker( Context context )
    {
        serviceRunning = false;
        return context.stopService(new Intent(context, GPSTracker.class));
    }

    public static boolean isServiceRunning()
    {
        return serviceRunning;
    }

    /**
     * Valid only after onCreate has set instance.
     */
    public static Context getAppContext() { return instance.getApplicationContext(); }

    public int getResourceId( String name, String defType )
    {
        // Returns 0 when no resource with that name and type exists.
        return getResources().getIdentifier( name, defType, getPackageName() );
    }

    public int getDrawableId( String name )
    {
        return getResourceId( name, "drawable" );
    }

    public Drawable getDrawableByName( String name )
    {
        int id = getDrawableId(name);
        return id != 0 ? getResources().getDrawable(id) : null;
    }

    public static boolean hasLocationPermission()
    {
        // Either fine or coarse location permission is enough for this to return true.
        return  ActivityCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

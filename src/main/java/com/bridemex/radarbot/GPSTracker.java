/*
 * Runs as a foreground Android service that takes GPS fixes, picks the radar alert lying closest
 * ahead of the user's heading, and raises sound, speech, vibration and on-screen or overlay alerts
 * as the user nears it. onLocationChanged is the hub: each fix refreshes timers and
 * pending-request flags (region filter, remote alerts, country detection, reliability), finds the
 * nearest alert, runs the approach state machine in updateApproach, and then fires alerts through
 * checkProximity, playSoundRepeat and speakMessage, which share soundActive and soundPriority so
 * that a higher-priority sound preempts a lower one. A one-second poll timer watches for GPS loss
 * and the in-car state, a directions web-service request can veto an alert that is off the driving
 * route, and the overlay service shows the alert window at a position stored for each orientation.
 * Much state is static (instance, locationManager, paused and the pro flags), so init must set
 * instance and locationManager before startGps runs.
 */
package com.bridemex.radarbot;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.renroren.ui.overlay.OverlayHolder;
import com.renroren.ui.overlay.OverlayService;
import com.radar.germany.R;
import com.bridemex.http.FindCountryTask;
import com.bridemex.http.HttpResponse;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.SpeechAlertDialog;
import com.bridemex.ui.Toaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service implements LocationListener {
    /**
     * startPollTimer resets this to 0, and the poll timer skips every check while it stays 0;
     * updateInCarState also copies it into lastMovingTime.
     */
    public static long lastFixTime; // Contiene el tiempo en milisegundos de la última coordenada recibida
    /**
     * The poll timer clears this right after speaking the loss message, so the message is spoken
     * once per loss; the next fix in onLocationChanged sets it again.
     */
    public static boolean gpsTrackingOk; // true sirve para indicar si el tracking funciona correctamente, o false cuando se ha detectado una perdida

    /**
     * When proPromptSuppressed is true, the speed-based pro prompt logic in onLocationChanged is
     * skipped. highSpeedReached latches once speed passes 90 km/h, and proAlertPending marks a
     * prompt scheduled after stopping; onDestroy clears all three.
     */
    public static boolean proPromptSuppressed;
    public static boolean highSpeedReached;
    public static boolean proAlertPending;

    /**
     * Set in init and cleared in onDestroy; the static startGps and finishCountryLoad reach the
     * running service through it and check it for null first.
     */
    public static GPSTracker instance;  // Instancia de este objeto
    public static LocationManager locationManager; // Manejador para el servicio de GPS
    MediaPlayer mediaPlayer;

    /**
     * Fix time of the last fix at 20 km/h or more; updateInCarState treats the user as in a car
     * for ten minutes after it.
     */
    private long lastMovingTime;

    private OverlayHolder overlayHolder;
    private RadarAlertDialog overlayAlertDialog;
    private SpeechAlertDialog speechDialog;
    /**
     * Orientation recorded when the overlay is shown or the configuration changes; overlayKey uses
     * it to pick the Portrait or Landscape key prefix.
     */
    private int orientation;

    public int status = 0;
    public boolean active = false;
    public boolean inCall;   // Bandera que indica si el audio ha sido muteado por una llamada

    public static boolean running;    // Bandera que indica si este servicio está prendido
    static boolean gpsEnabled = false; // Bandera que indica si el lector del GPS está encendido
    public static boolean paused; // TRUE pausa el streaming de coordenadas

    /**
     * Cleared by the route check when the driving route to routeAlert is too long, which makes
     * isAlertAllowed block that alert; updateApproach sets it back to true whenever the nearest
     * alert changes.
     */
    public static boolean alertOnRoute = true;

    String mapCountry;
    /**
     * Set on start and every five minutes when automatic country change is on; the next fix with a
     * known lastLocation consumes it and starts async country detection.
     */
    boolean countryCheckPending;

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener; // Escuchador para el estado del teléfono, accede al observador
    /**
     * Only cleared when RadarFragment consumes it in onLocationChanged, so a refresh made while
     * the app is hidden waits until the app is visible again.
     */
    boolean alertsChanged = false;  // TRUE activa el flag para indicar que las alertas de radares deben refrescarse
    boolean firstFix; // TRUE indica que ya se recibió el primer fix del GPS
    Location lastLocation = null;  // Contiene la ultima posición del usuario
    /**
     * Centre of the currently filtered POI set; it is replaced, and the filter rerun, once the
     * user is 6000 m or more from it.
     */
    Location regionLocation = null; // Contiene la posición de referencia para medir distancias contra el nuevo punto
    float lastSpeed = 0;
    public Alert nearestAlert; // Última alerta detectada como la más cercana
    public double alertDistance; // Distancia a la alerta más cercana

    public Alert approachAlert; // Para indicar la alerta por la que se está pasando
    /**
     * Reset to 0 when the nearest alert changes. Example: the first fix with a new alert sets 0,
     * the next six fixes raise it to 6, and on the eighth consecutive fix with the same alert
     * approaching becomes true.
     */
    public int approachCount; // Cuenta hasta 6 para activar el flag de approaching
    public boolean approaching; // Indica que hay una alerta en curso que debe ser mostrada en el dialog
    /**
     * Grows only on consecutive fixes where the distance increases; any fix that does not move
     * away resets it to 0, and reaching 25 m ends the approach.
     */
    public double passedDistance; // Distancia acumulada alejándose de la alerta
    public double lastApproachDistance; // Última distancia medida a la alerta en aproximación
    public Alert currentAlert; // Alerta que está en curso
    /**
     * Bit 1 marks that the range-stage voice warning has started, bit 2 the close-stage beep;
     * updateApproach clears them when a different alert becomes current, so each stage fires once
     * per alert.
     */
    public int alertFlags; // Banderas para indicar que alerta se está emitiendo
    TextToSpeech tts = null; // Usado para dar mensajes hablados
    /**
     * Read and written under the service's monitor, together with tts, in initTtsAndSpeak and its
     * init callback.
     */
    boolean ttsReady = false; // TRUE indica que el TTS está creado

    /**
     * Compared in onLocationChanged against the RemoteConfig refresh interval; it is stamped only
     * when an alerts response arrives.
     */
    long lastAlertsRequestTime; // Tiempo en milisegundos del último request de alertas
    long lastCountryCheckTime; // Tiempo en milisegundos del último request de país
    /**
     * All three flags start true so the first fix loads the region, checks reliability and
     * requests alerts; onLocationChanged consumes them.
     */
    boolean regionLoadPending = true; // TRUE: Se pide la carga del contexto de radares
    boolean alertsReloadPending = true; // TRUE: Se pide la carga del contexto de radares del usuario
    boolean reliabilityCheckPending = true; // TRUE: Se pide la carga del contexto de confiabilidad

    public void onCreate() {
        Log.d("+++ CREATE GPSTRACKER", "onCreate()");
        super.onCreate();
        init();
    }

    /**
     * Order matters: instance and locationManager must be set before the static startGps, which
     * reads both. initTtsAndSpeak(null) creates the speech engine up front with nothing to speak,
     * so the first spoken alert need not wait for engine init.
     */
    private void init() {
        inCall = false;
        instance = this;
        lastLocation = null;
        firstFix = false;
        running = true;
        resetState();
        paused = false;
        routeRequestRunning = false;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initTtsAndSpeak(null);
        GPSTracker.startGps();
        startPhoneListener();

        // The GPS dialog is only refreshed when the provider is off and the radar screen is
        // actually showing.
        if (!gpsEnabled && this.isAppVisible()) {
            RadarFragment.refreshGpsDialog();
        }
        this.startPollTimer();
        // OverlayService sends this message when its status changes; overlayStatusReceiver then
        // adds the radar overlay. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(overlayStatusReceiver, new IntentFilter("OverlayServiceStatusChangeMessage"));

        mapCountry = Settings2.getMapCountry();
        this.setTheme(R.style.AppTheme);
    }

    /**
     * Can run more than once for the same instance; each call reposts the foreground notification,
     * re-decides whether the overlay should run and replays the cached GPS fix.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("GPSTracker", "onStartCommand()");
        running = true;
        startForegroundNotification();
        updateBackgroundAlerts();
        loadLastKnownLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tears down in roughly the reverse order of init, then clears the static running, instance
     * and pro flags so a later instance starts from a clean state.
     */
    public void onDestroy() {
        Log.d("GPSTracker", "onDestroy(GPSTracker)");
        removeNotification();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(overlayStatusReceiver);
        stopOverlay();
        stopPhoneListener();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        stopSound();
        stopGps();
        running = false;
        instance = null;
        proAlertPending = highSpeedReached = proPromptSuppressed = false;
        super.onDestroy();
    }

    public void updateNotification() {
        startForegroundNotification();
    }

    /**
     * Uses the fixed id 1000, so updateNotification replaces the existing notification instead of
     * adding another. The stop action, with icon 0, is added only when shouldShowAds returns
     * false.
     */
    private void startForegroundNotification() {
        String contentTitle = getString(R.string.notification_title);
        String contentText = getString(R.string.notification_text);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = NotificationHelper.buildNotification(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent);

        if (!RadarHelper.shouldShowAds()) {
            int icon = 0;
            String cancelText = getString(R.string.stop_radarbot);
            // NotificationActionReceiver receives this action when the user taps the stop button.
            Intent cancelIntent = new Intent(this, NotificationActionReceiver.class).setAction("ACTION_GPSTRACKER_STOP");
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(icon, cancelText, cancelPendingIntent);
        }
        startForeground(1000, builder.build());
    }

    public void removeNotification() {
        stopForeground(true);
    }

    /**
     * Ringing or off-hook with the silenceCalls setting stops any sound and sets inCall, which
     * makes playSoundRepeat and speakMessage refuse to start; idle clears inCall whatever the
     * setting.
     */
    private void startPhoneListener() {
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                Settings2 s = Settings2.getInstance();
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // Se está llamando
                    Log.d("PHONE CALL", "RING");
                    if (s.silenceCalls) {
                        inCall = true;
                        stopSound();
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Ha terminado la llamada
                    inCall = false;
                    Log.d("PHONE CALL", "END");
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is established
                    if (s.silenceCalls) {
                        stopSound();
                        inCall = true;
                    }
                    Log.d("PHONE CALL", "talking");
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            Log.d("PHONE CALL", "+++ ACCESO AL LISTENER DEL TELEFONO");
        } //endif
    }

    private void stopPhoneListener() {
        // Fetches the manager again and passes LISTEN_NONE with the same listener object to
        // unregister it before both references are dropped.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        phoneStateListener = null;
    }

    Timer pollTimer;
    /**
     * The task runs on the Timer's own thread every second, starting after one second. Loss is
     * reported only after a first fix, after more than 30000 ms without one, and only if
     * onStatusChanged last reported something other than AVAILABLE. Example: a fix at t=0, then a
     * TEMPORARILY_UNAVAILABLE status, gets the loss message spoken at about t=31 s.
     */
    public void startPollTimer() {
        lastFixTime = 0;
        gpsTrackingOk = true;
        gpsStatus = LocationProvider.AVAILABLE;
        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (lastFixTime != 0) { // No se revisa nada hasta que se tenga el primer fix
                    if (System.currentTimeMillis() - lastFixTime > 30000) // Ya hubo fix. Detector de perdida de GPS
                    { // Nada se ha cargado del GPS los ultimos 30 seg
                        if (gpsTrackingOk == true && gpsStatus != LocationProvider.AVAILABLE && Settings2.getInstance().gpsOffAlert) {// Esto sucede solo una vez
                            // Spoken on the main thread, where the sound and focus code runs.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() { speakMessage(getApplicationContext().getString(R.string.gps_lost_message)); }
                            });
                            gpsTrackingOk = false;
                        } //endif
                    } //endif
                    // Runs every second once a first fix exists, even while no new fixes arrive.
                    updateInCarState();
                } //endif
            } //endrun()
        }, 1000, 1000);
    }

    /**
     * Clears the approach bookkeeping so the next fix starts a fresh approach; used on init and
     * before switching country.
     */
    public void resetState() {
        stopSound();
        alertFlags = 0;
        approachAlert = null;
        currentAlert = null;
        soundActive = false;
        soundPriority = 0;
    }

    /**
     * Static because callers use it without a service reference; it reads locationManager and
     * instance and asks for GPS updates every 500 ms or 1 m. Without location permission nothing
     * is requested, but it still returns whether the GPS provider is enabled, unpauses tracking
     * and re-arms the country check from the countryChangeAuto setting.
     */
    public static boolean startGps() {
        Log.d("GPSTracker","startGPS()");
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (RadarApp.hasLocationPermission()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, instance);
            if (instance != null) {
                instance.loadLastKnownLocation();
            }
        }
        paused = false;
        if (instance != null) {
            instance.countryCheckPending = Settings2.getInstance().countryChangeAuto;
        }
        return gpsEnabled;
    }

    public boolean hasFirstFix() {
        return firstFix;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void stopGps() {
        Log.d("GPSTracker","killGPS()");
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Shared by playSoundRepeat, speakMessage and stopSound: proximity beeps use priority 1, speed
     * beeps 2 and speech 3, and a chained next sound plays at the current priority plus one.
     */
    public boolean soundActive; // Indica si debe emitirse/emite el audio
    public int soundPriority; // Indica la prioridad del audio que está en curso
    public int nextSound; // Próximo audio en árbol
    int repeatCount; // Cuántas veces debe repetirse el audio
    /**
     * Besides releasing the player, it schedules the delayed focus release through
     * abandonAudioFocus(false), so focus outlasts the sound by about ten seconds.
     */
    public void stopSound() {
        soundActive = false; soundPriority = 0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } //endif
        abandonAudioFocus(false);
    }

    /**
     * Maps loop to a repeat count of 0, which playSoundRepeat treats as endless looping; otherwise
     * the sound plays once.
     */
    public boolean playSound(int ini, int next, int prior, boolean loop) {
        return playSoundRepeat(ini, next, prior, loop ? 0 : 1);
    }

    /**
     * Returns true only when it starts a new sound: not in a call, and either nothing is playing
     * or prior is higher than the current priority, so an equal priority never replaces what is
     * playing. A positive nRepeat plays the sound that many times, then chains next unless it is
     * -1.
     */
    public boolean playSoundRepeat(int ini, int next, int prior, int nRepeat) {
        boolean r = false;

        if (!inCall) { // El telefono no está teniendo una llamada, ok
            if (!soundActive || prior > soundPriority) // Verifica el estado del audio para saber si se activa/reemplaza
            {
                Log.d("PLAY", "SOUND ******************** " + ini);
                stopSound(); soundActive = true; soundPriority = prior; nextSound = next; repeatCount = nRepeat;
                int streamType = getStreamType();

                mediaPlayer = new MediaPlayer();
                // Builds a resource URI from the raw resource id, so ini must be an id from this
                // app's package.
                Uri myUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + ini);
                try {
                    mediaPlayer.setDataSource(this, myUri);
                    mediaPlayer.setAudioStreamType(streamType);
                } catch (Exception e) { }
                // While looping the player does not report completion, so a looping sound runs
                // until stopSound or a higher-priority sound ends it.
                mediaPlayer.setLooping(nRepeat == 0 ? true : false);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer perm) {
                        // Example with nRepeat 5: completions bring the count to 4, 3, 2, 1 and
                        // each restarts playback, and the fifth completion reaches 0 and falls
                        // through, for five plays in total.
                        if (repeatCount > 0) {
                            if (--repeatCount > 0) { mediaPlayer.seekTo(0); mediaPlayer.start(); return; }
                        } if (nextSound != -1) {
                            Log.d("NEXT SOUND", "" + nextSound);
                            mediaPlayer.stop(); mediaPlayer.release(); mediaPlayer = null;
                            // The chained sound uses the current priority plus one because
                            // soundActive is still true here; at an equal priority playSoundRepeat
                            // would refuse it.
                            playSound(nextSound, -1, soundPriority + 1,false);
                        } else { stopSound(); stopBluetoothSco(); abandonAudioFocus(false); }
                    } //endoncomplete
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer arg0) {
                        // Playback starts only after async preparation finishes, and only if audio
                        // focus is granted.
                        if (requestAudioFocus()) arg0.start();
                    }
                });

                try { mediaPlayer.prepareAsync(); } catch (IllegalStateException e) { e.printStackTrace(); }
                // True means preparation was started, not that audio has been heard.
                r = true;
            } //endif
        } //endif
        return r;
    }

    public boolean hasAlertFlag(int flag) {return ((alertFlags & flag) != 0);}

    /**
     * Runs on every fix with the current nearest alert, possibly null. A change of alert restarts
     * the count, resets alertOnRoute and sets routeRequestTime to 0 so a route request may go out
     * at once. Once approaching, growing distances are summed. Example: 40, 45, 55, 70 m add 5, 10
     * and 15, reaching 30, which is at least 25, so approaching turns false.
     */
    public boolean updateApproach(Alert alert, double dist) {
        if (approachAlert != alert) {
            approachCount = 0; approachAlert = alert;
            GPSTracker.alertOnRoute = true;
            routeRequestTime = 0;
            approaching = false;
        } else { // Esta en una aproximacion
            if (approachCount == 6) {
                if (currentAlert != approachAlert) alertFlags = 0; // Alerta diferente reinicia los flags
                // Only a non-null alert can become current, so a run of fixes with no alert never
                // sets approaching.
                if (approachAlert != null) { approaching = true; currentAlert = approachAlert; } // Radar en curso
            } else approachCount += 1;
            if (approaching && (lastApproachDistance - dist) < 0) { // Asegura que se pase exactamente por el punto para informar que ya pasó el radar
                passedDistance += Math.abs(lastApproachDistance - dist);
                if (passedDistance >= 25) approaching = false;
            } else passedDistance = 0;
            lastApproachDistance = dist;
        } //endif
        return approaching;
    }

    /**
     * Maps v into [0, mod). The first loop runs at least once even for values already in range,
     * and the second loop undoes it. Example with mod 360: -90 becomes 270, 630, then 270.
     */
    private static double wrapValue(double v, int mod)
    { while (v < mod) v += mod;
        while (v >= mod) v -= mod;
        return v; }

    /**
     * Modulo that is never negative for a positive m. Example: -30 with m 360 gives 330.
     */
    private static int floorMod(int x, int m) {
        int r = x % m;
        if (r < 0 ) r += m;
        return r;
    }

    /**
     * Signed turn from alpha to beta folded into (-180, 180]. Example: alpha 350 and beta 10 give
     * -340, which becomes 20.
     */
    private static double angleDifference(double alpha, double beta)
    { double phi = beta - alpha;
        if (phi > 180) phi -= 360;
        if (phi <= -180) phi += 360;
        return phi; }

    /**
     * For each radial POI it takes the straight distance and the angle between the travel heading
     * and the bearing to the POI, folded into [0, 360). Beyond 150 m the distance is scaled up by
     * 1 minus cos(angle): 400 m at 60 degrees becomes 600. Only POIs within 60 degrees either side
     * of the heading (0..60 or 300..359) count; the lowest adjusted distance wins, and null is
     * returned when none qualify.
     */
    public Alert findNearestAlert(Location loc) {
        RadarDatabase db = RadarDatabase.getInstance();
        double dist = 0;
        float dist2;
        Alert nearest = null;
        boolean first = true;
        for (Alert alert : db.radialPois) {
            dist2 = loc.distanceTo(alert.location);
            int angle = (int)angleDifference(loc.getBearing(), wrapValue(loc.bearingTo(alert.location),360));
            angle = floorMod(angle, 360);
            double ang = Math.cos(angle * Math.PI / 180);
            if (dist2 > 150) dist2 += (float) (dist2 * (1 - ang));
            boolean collision;
            // Sets active on every POI as a side effect, so the map sees which alerts are ahead of
            // the user.
            if (Math.abs(angle) <= 60 || angle >= 300) { collision = true; alert.active = true; }
            else { alert.active = false; collision = false; }
            if (collision) {
                double newdist = dist2;
                if (first) { first = false; dist = newdist; nearest = alert; }
                else if (newdist < dist) { dist = newdist; nearest = alert; } //endif
            } //endif
        } //endfor
        return nearest;
    } //endf

    /**
     * True only when both static UI instances exist, the fragment reports itself visible and the
     * activity is not finishing.
     */
    public boolean isAppVisible() {
        return (RadarFragment.instance != null && MainActivity.instance != null &&
                RadarFragment.instance.visible && !MainActivity.instance.isFinishing());
    }

    /**
     * A speedLimit of 0 means the alert has no limit. The beep uses priority 2, so it replaces a
     * proximity beep but not speech.
     */
    public void checkSpeedLimit(Alert alert, float speed) {
        if (Settings2.getInstance().speedAlert && alert.speedLimit != 0) {
            if (speed > alert.speedLimit) playSound(R.raw.beep_speed, -1, 2,false);
        } //endif
    }

    public void vibrate(int time) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    } //endf()

    /**
     * Two stages, tested in this order. The close stage uses rang/6 when permanentAlertDistance is
     * 0 (rank 600 gives 100 m), or else the distance from the settings table; it beeps five times
     * and sets bit 2. The range stage speaks the warning and sets bit 1. Each flag is set only
     * when its sound or speech starts, so a stage that did not start is tried again on the next
     * fix, vibration included.
     */
    public void checkProximity(Alert alert, double dist, double rang) {
        Settings2 s = Settings2.getInstance();
        if (dist <= (s.permanentAlertDistance == 0 ? rang/6 : Settings2.permanentDistances[s.permanentAlertDistance])
                && !hasAlertFlag(2)) {
            if (s.soundAlerts) if (playSoundRepeat(R.raw.beep_prox, -1, 1, 5)) alertFlags |= 2;
            if (s.vibrateAlert) vibrate(1500);
        }
        else if (dist <= rang && !hasAlertFlag(1)) {
            if (playAlertSound(alert)) alertFlags |= 1; // With success, reflex the flag event
            if (s.vibrateAlert) vibrate(1000);
        }
    }

    /**
     * With radarsMyWay off, route vetoes are ignored by forcing alertOnRoute true. Otherwise only
     * the alert last sent for a route check can be blocked, and only after its route was found too
     * long.
     */
    public boolean isAlertAllowed() { // Checks if the alert is allowed to be fired
        boolean allowed = true;
        if (!Settings2.getInstance().radarsMyWay) alertOnRoute = true;
        if (nearestAlert == routeAlert && !alertOnRoute) allowed = false;
        return allowed;
    }

    /**
     * Alerts of type 11 with nameIndex 1 are never sent for a route check.
     */
    public boolean isAlertValid(Alert alert) {
        return !(alert.type == 11 && alert.nameIndex == 1);
    }

    public void reloadLastLocation() {
        loadLastKnownLocation();
    }

    /**
     * Feeds the cached GPS fix through onLocationChanged, which stamps lastFixTime with the
     * current time, so the cached fix counts as fresh.
     */
    private void loadLastKnownLocation() {
        if (RadarApp.hasLocationPermission() && locationManager != null) {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) onLocationChanged(loc);
        }
    }

    /**
     * Does nothing at all while paused, which loadCountry uses during a country switch.
     */
    public void onLocationChanged(Location loc) {
        if (!paused) { // Si no está en pausa el servicio
            final Settings2 settings = Settings2.getInstance();
            final RadarDatabase db = RadarDatabase.getInstance();
            final long now = System.currentTimeMillis();

            // Only raises the pending flag; the request itself is sent at the end of this method,
            // after lastLocation has been updated.
            if (now - lastAlertsRequestTime >= RemoteConfig.getRefreshIntervalMillis()) {
                Log.d("REFRESH","Request Alerts");
                requestAlertsReload();
            }

            // 1000 * 60 * 5 is 300000 ms, so the country is checked at most every five minutes by
            // this path.
            if (settings.countryChangeAuto && (now - lastCountryCheckTime >= 1000 * 60 * 5)) {
                requestCountryCheck();
            }

            // Uses the previous fix, because lastLocation is not yet updated, so the first fix
            // after start cannot trigger detection. The callback stamps the check time and
            // switches country if needed.
            if (countryCheckPending && lastLocation != null) {
                countryCheckPending = false;
                RadarHelper.detectCountryAsync(this, lastLocation.getLatitude(), lastLocation.getLongitude(), new FindCountryTask.Callback() {
                    @Override
                    public void onCountryFound(String country) {
                        Log.d("GPSTracker", "onCountryFound: " + country);
                        lastCountryCheckTime = System.currentTimeMillis();
                        loadCountry(country);
                    }
                });
            }

            // Speed in m/s times 3.6 gives km/h: 25 m/s is 90 and does not latch, 26 m/s is 93 and
            // does. After the latch, any speed above 1 km/h cancels a pending prompt, and stopping
            // schedules one unless RemoteConfig predicts churn.
            if (RadarHelper.isProUpgraded() && !proPromptSuppressed) {
                int speedKph = (int) ((loc.getSpeed() * 3600) / 1000);
                if (!GPSTracker.highSpeedReached) {
                    if (speedKph > 90) {
                        GPSTracker.highSpeedReached = true;
                        highSpeedTime = now;
                    } //endif
                }
                else {
                    if (speedKph > 1) {
                        proAlertPending = false;
                    }
                    else if (!proAlertPending) {
                        proAlertPending = !RemoteConfig.willChurn();
                        if (proAlertPending) {
                            // The runnable shows the prompt after 15 s only if the app is visible
                            // and the user has not moved off again, and clears the pending flag
                            // either way.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (isAppVisible() && GPSTracker.proAlertPending) RadarFragment.showProAlert();
                                    GPSTracker.proAlertPending = false;
                                }
                            }, 15000);
                        } //endif
                    } //endif
                } //endif
            } //endif
            // Se indica la última posición del usuario, y se extrae en una variable
            lastLocation = loc;
            // Uses the system clock, not the location's own time, which the poll timer and
            // updateInCarState compare against.
            GPSTracker.lastFixTime = System.currentTimeMillis();
            GPSTracker.gpsTrackingOk = true; // Monitoreo GPS - Reinicia la variable para que el detector de problemas con el GPS avise de nuevo
            Log.d("GPSTracker","Tracking...");
            // Si es el primer fix se guarda la referencia (regionLocation) y se marca firstFix
            // si ya tiene el primer fix se revisa la distancia a la referencia (regionLocation)
            if (firstFix) {
                float distLoad = regionLocation.distanceTo(lastLocation);
                // 6000 m is half of the 12000 passed to filterPois below.
                if (distLoad >= 6000) {
                    Log.d("GPSTracker","+++ OK - dist: " + distLoad);
                    regionLocation = lastLocation;
                    requestRegionLoad();
                } //endif
            }
            else {
                regionLocation = loc; firstFix = true;
                requestRegionLoad();
                requestReliabilityCheck();
                requestAlertsReload();
            } //endif
            // The filter runs around regionLocation, not the current fix, so the POI set changes
            // only on the first fix, after a 6000 m move, or on an explicit requestRegionLoad.
            if (regionLoadPending) {
                db.filterPois(regionLocation, 12000);
                alertsChanged = true; // Activa al GPSTracker el refresco de las alertas
                regionLoadPending = false;
            } //endif

            // lastLocation now equals loc, so the search uses this fix's position and bearing.
            nearestAlert = findNearestAlert(lastLocation);
            // The database converts the GPS speed into the units its speed limits use; the same
            // value feeds the speed checks and the on-screen display.
            float speed = db.convertSpeed(loc.getSpeed());
            alertDistance = 0;
            double rank = 0;
            boolean bPlay = false;
            if (nearestAlert != null) {
                alertDistance = nearestAlert.distanceTo(loc);
                rank = nearestAlert.getRank();
                bPlay = alertDistance <= rank;
                // The route window runs from 150 m to rank + 300 m; with rank 500 a route check
                // may be requested between 150 and 800 m. requestRouteDistance throttles itself.
                if (alertDistance <= rank + 300 && alertDistance > 150) { // This checking is for route info
                    if (settings.radarsMyWay) {
                        if (isAlertValid(nearestAlert)) {
                            requestRouteDistance(nearestAlert, (int) alertDistance);
                        }
                    }
                } //endif
            } //endif

            // updateApproach is first in the condition so it runs on every fix; placed after a
            // failing check it would be skipped and the approach count would stall.
            if (updateApproach(nearestAlert, alertDistance) && bPlay && isAlertAllowed()) {
                // At most one reliability request per approach; the flag is re-armed only in the
                // else branch below, once alerting stops. distanceBand 0 becomes 1 before the
                // request, and the reply overwrites it with the "reliability" value only when
                // result is null.
                if (nearestAlert != null && reliabilityCheckPending) {
                    if (nearestAlert.distanceBand == 0 || nearestAlert.type == 1) {
                        reliabilityCheckPending = false;
                        if (nearestAlert.distanceBand == 0) nearestAlert.distanceBand = 1;
                        final Alert requested = nearestAlert;
                        RadarWebService.getMobileRadarReliability(requested.location.getLatitude(), requested.location.getLongitude(), new RadarWebService.ResponseListener() {
                            @Override
                            public void onResponse(JSONObject json, HttpResponse result) {
                                if (result == null) {
                                    try {
                                        Log.d("Reliability", json.toString());
                                        requested.distanceBand = json.getInt("reliability");
                                    } catch (Exception e) { }
                                }
                            }
                        });
                    }
                }
                checkSpeedLimit(nearestAlert, speed);
                checkProximity(nearestAlert, alertDistance, rank);
                // In ads mode the in-app dialog is used, and only while the app is visible, and
                // any overlay dialog is removed. Otherwise the overlay dialog appears only when
                // OverlayService runs, the setting is on and no speech dialog is showing.
                if (RadarHelper.shouldShowAds()) {
                    if (isAppVisible()) {
                        if (RadarHelper.alertDialog == null) {
                            // The shared static dialog is created once with the fragment's
                            // activity and reused on later alerts.
                            RadarHelper.alertDialog = new RadarAlertDialog(RadarFragment.instance.getActivity());
                        }
                        RadarFragment.instance.showRadarInfo(nearestAlert, (int) speed, (int) alertDistance);
                    }
                    if (overlayAlertDialog != null) { overlayAlertDialog.dismissSafely(); overlayAlertDialog = null; }
                }
                else if (OverlayService.isRunning() && Settings2.getInstance().showOverlay &&
                        (speechDialog == null || !speechDialog.isShowing())) {
                    if (overlayAlertDialog == null) overlayAlertDialog = RadarHelper.applyOverlayType(new RadarAlertDialog(this));
                    overlayAlertDialog.showAlert(nearestAlert, (int) speed, (int) alertDistance);
                }
            } else {
                // Leaving the alert condition silences sound, hides both dialogs and re-arms the
                // reliability check for the next approach.
                stopSound();
                if (RadarHelper.alertDialog != null) RadarHelper.alertDialog.dismissSafely();
                if (overlayAlertDialog != null) { overlayAlertDialog.dismissSafely(); }
                reliabilityCheckPending = true;
            } //endif

            // Lanza un intent con la última posición del usuario
            Intent updateIntent = new Intent();
            // The action name tells receivers whether the update came while the app was visible;
            // the fix travels in the "GPSLocationExtra" extra.
            updateIntent.putExtra("GPSLocationExtra", loc);
            if (isAppVisible()) {
                if (RadarFragment.instance != null) {
                    RadarFragment.instance.onLocationUpdate(lastLocation, alertsChanged, nearestAlert);
                    alertsChanged = false; // No se realiza más la acción de redibujar el mapa hasta el nuevo request
                }
                updateIntent.setAction("GPSLocationUpdateMessage");
            } else {
                updateIntent.setAction("GPSLocationBackgroundUpdateMessage");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

            // The fixed limit works independently of any alert; a speedAlertLimit of 0 turns it
            // off.
            if (settings.fixedSpeedAlert) {
                if (settings.speedAlertLimit != 0 && speed > settings.getSpeedLimit())
                    playSound(R.raw.beep_speed_fixed, -1, 2, false);
            }
            // Sent last because requestAlerts reads lastLocation, which is set earlier in this
            // method.
            if (alertsReloadPending) {
                alertsReloadPending = false;
                requestAlerts();
            } //endif
        } //endif
    } //endonlocl

    public void onProviderDisabled(String arg0) {
        // Only the GPS provider affects gpsEnabled; other providers are ignored.
        if (arg0.equals(LocationManager.GPS_PROVIDER)) GPSTracker.gpsEnabled = false;
    } //endonproviderdis
    public void onProviderEnabled(String arg0) {
        if (arg0.equals(LocationManager.GPS_PROVIDER)) GPSTracker.gpsEnabled = true;
    } //endonproviderena

    public int gpsStatus;
    /**
     * Stores the status that the poll timer's loss detector compares with AVAILABLE, and refreshes
     * gpsEnabled.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("GPSTracker", "++ GPS status changed to " + provider + " [" + status + "]");
        GPSTracker.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Settings2.getInstance();
        gpsStatus = status;
    } //endonstatuschanged

    public IBinder onBind(Intent arg0) {return null;}

    /**
     * Builds a driving-directions request in JSON format from o to d; RouteFetchTask downloads it.
     */
    private String buildDirectionsUrl(LatLng o, LatLng d) {

        // Origin of route
        String str_origin = "origin="+o.latitude+","+o.longitude;

        // Destination of route
        String str_dest = "destination="+d.latitude+","+d.longitude;

        String sensor = "sensor=false&mode=driving";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+ str_dest +"&"+sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
        Log.d("APP","url"+url);

        return url;
    }

    /**
     * Route-check state: routeRequestRunning allows one task in flight, routeRequestTime is when
     * the last one started (0 after an alert change), routeCheckDistance is the straight distance
     * sent with it, routeRequestCount counts parsed replies and highSpeedTime records when 90 km/h
     * was latched.
     */
    public boolean routeRequestRunning = false;
    public Alert routeAlert;
    public long routeRequestTime;
    public long highSpeedTime;
    public int routeCheckDistance;
    public int routeRequestCount;
    RouteFetchTask routeTask;
    /**
     * A task still running after more than 60000 ms is cancelled. A new one starts only when none
     * is running and at least 5000 ms have passed since the last start. Example: a request from
     * t=0 still running at t=70 s is cancelled, and a new one starts on that same call.
     */
    public void requestRouteDistance(Alert alert, int dist) {
        // The time since the last request; it is huge when routeRequestTime is 0.
        long elapsed = System.currentTimeMillis() - routeRequestTime;
        if (elapsed > 60000 && routeRequestRunning) { // OUT OF TIME - KILL
            if (routeTask != null) routeTask.cancel(true);
            routeRequestRunning = false;
        } //endif
        if (!routeRequestRunning && elapsed >= 5000) {
            routeAlert = alert;
            routeRequestRunning = true;
            routeRequestTime = System.currentTimeMillis();
            routeCheckDistance = dist;

            Log.d("APP","mydist " + dist);
            // Reads lastLocation, which onLocationChanged always sets before calling this.
            String url = buildDirectionsUrl(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()),new LatLng(alert.latitude,alert.longitude));
            routeTask = new RouteFetchTask();
            routeTask.execute(url);

        } //endif
    }

    /**
     * Downloads the route on a background thread and parses it in onPostExecute on the main
     * thread. A route longer than twice the straight distance marks the alert off route. Example:
     * a straight 400 m with a 900 m route exceeds 800, so alertOnRoute becomes false.
     */
    private class RouteFetchTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... url) { // For fetching google route in JSON format
            // For storing data from web service
            String data = "";
            try { data = downloadUrl(url[0]); }
            catch (Exception e) { routeRequestRunning = false; Log.d("Background Task", e.toString()); }
            return data; // The string JSON route for later parsing
        }
        protected void onPostExecute(String result) { parseRouteDistance(result); }
        protected void parseRouteDistance(String sroute) {
            super.onPostExecute(sroute);
            try {
                JSONObject route = new JSONObject(sroute);
                JSONArray routes = route.getJSONArray("routes");
                JSONObject routex = routes.getJSONObject(0);
                JSONArray leg = routex.getJSONArray("legs");
                JSONObject legx = leg.getJSONObject(0);
                JSONObject distance = legx.getJSONObject("distance");
                // The leg's distance "value" is read as a string and parsed as whole metres.
                int mtsroute = Integer.valueOf(distance.getString("value"));

                if (mtsroute > routeCheckDistance * 2) {
                    alertOnRoute = false; // No emitir el recordatorio de este radar
                    routeAlert.active = false;
                    // The discard toast appears only while the shared alert dialog is on screen.
                    if (RadarHelper.alertDialog != null && RadarHelper.alertDialog.isShowing()) Toaster.makeText(getApplicationContext(), getString(R.string.radar_descartado), Toast.LENGTH_LONG).show();
                } else {
                    routeAlert.active = true;
                    alertOnRoute = true;
                } //endif

                routeRequestCount++; // Cuenta la cantidad de rutas que se han procesado
                Log.d("APP","Distance: " + mtsroute + " m");

            } catch (Exception e2) { }

            // Cleared whether or not parsing succeeded, so the next request is not blocked by a
            // bad reply.
            routeRequestRunning = false;
        } //end
    }

    /**
     * Reads the whole body line by line and joins the lines without separators. Errors inside the
     * try are caught, so the method returns an empty string; only closing the stream in finally
     * can throw.
     */
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while( ( line = br.readLine()) != null){ sb.append(line); }

            data = sb.toString(); // The entire JSON route

            br.close();

        } catch(Exception e) { Log.d("GPSTracker","Exception while downloading url: "+e.toString()); }
        finally { if (iStream != null) iStream.close(); if (urlConnection != null) urlConnection.disconnect(); }
        return data;
    }

    /**
     * pauseUpdates, resumeUpdates and clearFirstFix are used together around a country switch:
     * onLocationChanged ignores fixes while paused, and the cleared first fix makes the next fix
     * re-seed regionLocation and re-request everything.
     */
    public void pauseUpdates() {
        GPSTracker.paused = true; // Pausa el seguimiento para evitar que se generen errores de distancia al reemplazar los paths
    } //end
    public void resumeUpdates() {
        GPSTracker.paused = false; // Continúa el seguimiento
    } //end
    public void clearFirstFix() {
        this.firstFix = false; // Limpia el primer fix para que no se genere el error de distancia
    } //end()

    /**
     * soundOutput 1 keeps the voice-call stream in communication mode and starts Bluetooth SCO if
     * it is not on; 2 uses the music stream; any other value uses the alarm stream. Each call also
     * sets the audio mode as a side effect.
     */
    public int getStreamType() {
        int streamType = AudioManager.STREAM_VOICE_CALL;
        int btmode = AudioManager.MODE_IN_COMMUNICATION;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (Settings2.getInstance().soundOutput) {
            case 1: // Bluetooth
                if (!am.isBluetoothScoOn()) {
                    Log.d("+++ BT","setBluetoothScoOn");
                    am.setBluetoothScoOn(true);
                    am.startBluetoothSco();
                } //end
                break;

            case 2:
                streamType = AudioManager.STREAM_MUSIC;
                btmode = AudioManager.MODE_NORMAL;
                break;

            default:
                streamType = AudioManager.STREAM_ALARM;
                btmode = AudioManager.MODE_NORMAL;
                break;

        } //endswtich
        am.setMode(btmode);
        return streamType;

    } //end

//********************* TTS *******************************************************************************************************************************

    void speakMessage(String s) {
        // Speech takes priority 3, so it preempts beeps but never another message that is already
        // speaking.
        if (!inCall) { // El telefono no está en llamada
            if (!soundActive || soundPriority < 3) {
                stopSound(); soundActive = true; soundPriority = 3;
                initTtsAndSpeak(s);
            } //endif
        } //endif
    }

    /**
     * With a ready engine it speaks at once; otherwise it builds a new engine and speaks from the
     * init callback once init succeeds. Passing null only prepares the engine. Each finished or
     * failed utterance releases the engine and builds a fresh one through releaseTts.
     */
    void initTtsAndSpeak(final String speakString)
    {
        synchronized(this) {
            if (ttsReady) { Log.d("TTS","Use created TTS");
                speakText(speakString);
            }
            else { Log.d("TTS","New TTS: " + speakString);
                // Initialize text-to-speech. This is an asynchronous operation.
                // The OnInitListener (second argument) is called after initialization completes.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            synchronized(GPSTracker.this) {
                                ttsReady = true;
                                if (tts != null) {
                                    Locale mylocale = new Locale(getString(R.string.tts_lang));
                                    if (tts.isLanguageAvailable(mylocale) >= 0) {
                                        try { tts.setLanguage(mylocale); }
                                        catch (Exception e) { return; } // Idiom not available
                                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                            @Override
                                            public void onStart(String utteranceId) {

                                            }

                                            @Override
                                            public void onDone(String utteranceId) {
                                                abandonAudioFocus(true);
                                                stopBluetoothSco();
                                                releaseTts();
                                            } //endoncomplete

                                            @Override
                                            public void onError(String utteranceId) {
                                                abandonAudioFocus(true);
                                                stopBluetoothSco();
                                                releaseTts();
                                            } //endonerror
                                        });
                                        speakText(speakString);
                                    } //endif
                                } //endif
                            } //endsync
                        } //endif
                    } //endoninit
                });
            } //endif
        } //endsync
    }

    /**
     * Uses a fixed utterance id so the progress listener's onDone and onError fire, and
     * QUEUE_FLUSH drops any earlier speech. If focus is refused, alertFlags is cleared so the
     * alert stages fire again on a later fix.
     */
    void speakText(String sentence) {
        if (sentence != null) {
            Log.d("TTS","Speak: " + sentence);
            HashMap<String,String> params = new HashMap<String, String>();
            int streamType = getStreamType();

            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "RADARBOT_UTTERANCE_ID");
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
            boolean res = requestAudioFocus();
            if (res) {
                if (tts != null) tts.speak(sentence,TextToSpeech.QUEUE_FLUSH, params);
            } else alertFlags = 0; // Requester Error - Kill Flags
        } //endif
    } //end

    /**
     * Clearing soundActive lets the next sound or message start; the engine is then recreated with
     * nothing to speak.
     */
    void releaseTts()
    {
        soundActive = false;
        ttsReady = false;
        if (tts != null) { tts.shutdown(); tts = null; }
        initTtsAndSpeak(null);
    } //end


    void stopBluetoothSco()
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.isBluetoothScoOn()) am.stopBluetoothSco();
    }

    /**
     * Focus changes are ignored; playback is not paused or ducked by this service when focus is
     * lost.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {}
    };

    /**
     * Holds a pending delayed focus release; a granted requestAudioFocus cancels it, so
     * back-to-back alerts keep focus without a gap.
     */
    Handler focusHandler;
    /**
     * soundOutput 0 skips the focus system and always reports success. Other outputs ask for
     * transient, duckable focus on the music stream, and any result other than GRANTED counts as
     * failure.
     */
    public boolean requestAudioFocus()
    {
        boolean r = false;
        int op = Settings2.getInstance().soundOutput;
        if (op == 0) r = true; // Independiente - Otras aplicaciones no comparten el Stream de Audio
        else { // Bluetooth y Auriculares comparten el Stream de Audio con multimedia
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int iAudioConf = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            switch (iAudioConf) {
                default:
                    r = false;
                    Log.d("+++ Audio FOCUS", "ERROR");
                    break;

                case  AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    r = true;
                    Log.d("+++ Audio FOCUS", "OK");
                    if (focusHandler != null) { focusHandler.removeCallbacksAndMessages(null); focusHandler = null; }
                    break;
            } //endswitch
        } //endif
        return r;
    }

    /**
     * Does nothing for soundOutput 0. The delayed path schedules one release after 10000 ms;
     * focusHandler stays set after it runs, and only a granted requestAudioFocus clears it, so at
     * most one delayed release is scheduled per granted request.
     */
    public void abandonAudioFocus(boolean immediate)
    {
        if (Settings2.getInstance().soundOutput != 0) {
            if (!immediate) {
                if (focusHandler == null) {
                    Log.d("+++ Audio FOCUS", "loseAudioFocus");
                    focusHandler = new Handler();
                    focusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            am.abandonAudioFocus(audioFocusListener);
                            Log.d("+++ Audio FOCUS", "LOSE AFTER DELAY");
                        } //end
                    }, 10000); // 10 segundos
                } //end
            } else {
                Log.d("+++ Audio FOCUS", "LOSE inmediate");
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(audioFocusListener);
            } //endif
        } // Not multi-audio
    }

//*******************************************************************************************************************************************************
// POSTEOS
//*******************************************************************************************************************************************************

    boolean playAlertSound(Alert alert) {
        boolean br = false;
        if (Settings2.getInstance().voiceAlerts) { speakMessage(alert.getWarningText(getApplicationContext())); br = true; }
        return br;
    } //end

    /**
     * Without a location it only broadcasts the update message so waiting lists stop refreshing.
     * With filter 11 off it clears the extra POIs. Otherwise it fetches user alerts around
     * lastLocation. In the reply, each item's id, la, lo, t, ta, txt and ad keys build an Alert,
     * and an empty text takes the default message at index ta. A JSON error keeps the items parsed
     * so far; a reply without "alerts" stores null.
     */
    public void requestAlerts() {
        if (lastLocation == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GPSUserAlertsUpdatedMessage")); // Allows non-refreshing list
        } else {
            if (!(Settings2.getInstance().filterEnabled[11])) {
                RadarDatabase.getInstance().setExtraPois(null);
            }
            else {
                RadarWebService.getAlerts(lastLocation.getLatitude(), lastLocation.getLongitude(), new RadarWebService.ResponseListener() {
                    public void onResponse(JSONObject json_, HttpResponse result) {
                        JSONObject jalert; ArrayList<Alert> list = null;
                        try {
                            String text; Alert alert;
                            if (json_ != null && json_.has("alerts")) {
                                JSONArray jlist = json_.getJSONArray("alerts");
                                list = new ArrayList<Alert>(jlist.length());
                                for (int i = 0; i < jlist.length(); i++) {
                                    jalert = jlist.getJSONObject(i);
                                    int id_ = jalert.getInt("id");
                                    double lat = jalert.getDouble("la");
                                    double lng = jalert.getDouble("lo");
                                    String t = jalert.getString("t");
                                    int type = jalert.getInt("ta");
                                    text = jalert.getString("txt");
                                    if (text == null || text.isEmpty()) {
                                        text = getResources().getStringArray(R.array.default_message_alert)[type];
                                    } //endif
                                    String address = jalert.getString("ad");
                                    alert = new Alert(id_, type, t, text, lat, lng);
                                    alert.label = address;
                                    list.add(alert);
                                } //endfor
                            } //endif
                        } catch (JSONException e) { e.printStackTrace(); }
                        RadarDatabase.getInstance().setExtraPois(list);
                        alertsChanged = true;
                        lastAlertsRequestTime = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(GPSTracker.this).sendBroadcast(new Intent("GPSUserAlertsUpdatedMessage"));
                        Log.d("REFRESH","Received Alerts");
                    } //end
                });
            } //endif
        } //endif
    }

    /**
     * Each request only sets a flag. Region and alert flags are consumed on the next fix, the
     * reliability flag on the next alerting approach, and the country flag on the next fix after
     * lastLocation is known.
     */
    public void requestRegionLoad() { regionLoadPending = true; }
    public void requestAlertsReload() { alertsReloadPending = true; }
    public void requestReliabilityCheck() { reliabilityCheckPending = true; }
    public void requestCountryCheck() { countryCheckPending = true; }

    private void loadCountry(String country) {
        final GPSTracker gpsTracker = this;
        // Acts only on a non-null country that differs from the current map country and has a
        // known index, so repeated detection of the same country does nothing.
        if (country != null && !Settings2.getMapCountry().equals(country) && RadarHelper.getCountryIndex(country) != -1) {
            Log.d("GPSTracker", "Loading country " + country);
            // Fixes are ignored from here until finishCountryLoad runs, so no alert is computed
            // against a half-switched database.
            pauseUpdates();
            resetState();
            Settings2.setMapCountry(country);
            RadarDatabase.setCountry(country);

            // Checking if an update is required for this country
            if (!AppFeatures.isFeatureEnabled(this, "gift_free_updates") && RadarDatabase.dbExists()) {
                RadarDatabase.checkDatabase();
                finishCountryLoad();
            } else {
                File file = new File(RadarHelper.databaseDir);
                if (!file.exists()) { file.mkdirs(); } // Folder created first time
                RadarHelper.checkForUpdates(new RadarHelper.StatusCallback() {
                    @Override
                    public void onResult(int state) {
                        if (state == RadarHelper.StatusCallback.UPDATEABLE) {
                            RadarHelper.downloadDatabase(gpsTracker, new RadarHelper.ResultCallback() {
                                @Override
                                public void onResult(int result) {
                                    finishCountryLoad();
                                }
                            });
                        }
                        else {
                            RadarDatabase.checkDatabase();
                            finishCountryLoad();
                        }
                    }
                }, RadarHelper.CHECK_UPDATEABLE);
            }
        }
    }

    /**
     * Clearing the first fix makes the next fix reset regionLocation and reload the region,
     * reliability and alerts for the new country.
     */
    void finishCountryLoad() {
        if (instance != null) {
            instance.clearFirstFix();
            instance.resumeUpdates();
        }
        MainActivity.refreshBanner();
    }

    private boolean inCar = false;
    public boolean isInCar() {
        return inCar;
    }

    /**
     * 5.55556 m/s is 20 km/h. The user counts as in a car for 1000 * 60 * 10 = 600000 ms after the
     * last fix at that speed; before any such fix lastMovingTime is 0, so the result is false.
     * Runs on the poll timer's thread.
     */
    void updateInCarState() {
        if (lastLocation != null) {
            if (lastLocation.getSpeed() >= 5.55556f) lastMovingTime = lastFixTime; // >= 20 km/h
        } //endif
        long diff = System.currentTimeMillis() - lastMovingTime;
        boolean inCar2 = inCar; // Prev value
        inCar = diff < 1000 * 60 * 10;
        if (inCar != inCar2) Log.d("GPSTracker", "InCar: " + inCar);
    }

    public void showDialog() {
        // firstFix is only true after onLocationChanged has stored lastLocation, so the location
        // read below is set.
        if (firstFix) {
            if (speechDialog == null) {
                speechDialog = RadarHelper.applyOverlayType(new SpeechAlertDialog(this));
            }
            speechDialog.showAt(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

//*******************************************************************************************************************************************************
// Overlay Service
//*******************************************************************************************************************************************************

    void updateBackgroundAlerts() {
        // With the feature off, the overlay is left as it is.
        if (AppFeatures.isFeatureEnabled(this, "gift_background_alerts")) {
            if (RadarHelper.canDrawOverlay() && !RadarHelper.shouldShowAds() && Settings2.getInstance().showOverlay) {
                startOverlay();
            } else stopOverlay();
        }
    }

    void startOverlay() {
        if (!OverlayService.isRunning()) {
            // The configuration receiver is registered only when the overlay is started here;
            // stopOverlay unregisters it inside a try because it may never have been registered.
            registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            startService(new Intent(this, OverlayService.class));
        }
    }

    void stopOverlay() {
        if (overlayAlertDialog != null) { overlayAlertDialog.dismissSafely(); overlayAlertDialog = null; }
        if (speechDialog != null) { speechDialog.dismiss(); speechDialog = null; }

        try {
            stopService(new Intent(this, OverlayService.class));
            unregisterReceiver(configurationReceiver);
        } catch (Exception e) { }
    }

    /**
     * When the overlay service reports that it is running, records the current orientation first
     * so showOverlay reads the position keys for that orientation.
     */
    BroadcastReceiver overlayStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OverlayService.isRunning()) {
                OverlayService.getInstance().setTheme(R.style.AppTheme);
                orientation = getResources().getConfiguration().orientation;
                showOverlay();
            }
        }
    };

    /**
     * Places the radar overlay at the position saved for the current orientation, 0,0 when none is
     * saved, and saves each later move through overlayMoveListener.
     */
    void showOverlay() {
        if (OverlayService.isRunning()) {
            OverlayService.setDefaultDragViewId(R.id.overlay_drag_view);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            Bundle extras = new Bundle();
            extras.putInt("OVERLAY_X", pref.getInt(overlayKey("RadarOverlay", "x"), 0));
            extras.putInt("OVERLAY_Y", pref.getInt(overlayKey("RadarOverlay", "y"), 0));
            overlayHolder = OverlayService.getInstance().addOverlay(R.layout.overlay_radar, extras);
            overlayHolder.setMoveListener(overlayMoveListener);
        }
    }

    /**
     * Saves each drag under the current orientation's keys, so portrait and landscape keep
     * separate positions.
     */
    private OverlayHolder.MoveListener overlayMoveListener = new OverlayHolder.MoveListener() {
        @Override
        public void onMove(OverlayHolder holder, int x, int y) {
            super.onMove(holder, x, y);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GPSTracker.this);
            pref.edit()
                    .putInt(overlayKey("RadarOverlay", "x"), x)
                    .putInt(overlayKey("RadarOverlay", "y"), y)
                    .apply();
        }
    };

    /**
     * The configuration has changed, check if orientation has changed and
     * move the overlay to the position stored for the new orientation.
     */
    BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newOrientation = getResources().getConfiguration().orientation;
            if (newOrientation != orientation) {
                orientation = newOrientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.d("Overlay", "Orientation: Portrait");
                } else {
                    Log.d("Overlay", "Orientation: Landscape");
                }

                if (OverlayService.isRunning()) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GPSTracker.this);
                    // -1 for both coordinates means nothing is saved for this orientation, so the
                    // window's current position is kept.
                    int x = pref.getInt(overlayKey("RadarOverlay", "x"), -1);
                    int y = pref.getInt(overlayKey("RadarOverlay", "y"), -1);
                    if (x == -1 && y == -1) {
                        View view = overlayHolder.getView();
                        WindowManager.LayoutParams prms = (WindowManager.LayoutParams) view.getLayoutParams();
                        x = prms.x;
                        y = prms.y;
                    }
                    OverlayService.getInstance().moveOverlay(overlayHolder, x, y);
                }
            }
        }
    };

    /**
     * Example: portrait gives "Portrait.RadarOverlay.x"; every orientation other than portrait
     * maps to the Landscape prefix.
     */
    private String overlayKey(String section, String keyName) {
        String orient = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "Portrait" : "Landscape";
        return orient + "." + section + "." + keyName;
    }

} //endclass

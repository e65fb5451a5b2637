/*
 * Drives the running app under Robolectric to check the radar screen, the toolbar toggles, the
 * approach warnings and the tracker's rules for choosing, confirming and allowing an alert.
 * startApp clears the app's statics, grants fine location, builds MainActivity and then builds
 * GPSTracker from the service intent the activity started, so the tests and the UI share one live
 * tracker. drive feeds each fix through the shadow LocationManager and then idles the main looper
 * for a second, so the app's posted work and timers run before any assertion. Speech and sounds
 * are collected from every TextToSpeech and MediaPlayer the app creates during a test.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.google.android.gms.maps.GoogleMap;
import com.radar.germany.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The radar screen, tracking and alerts and radars on my way as the app
 * joins them: MainActivity shows RadarFragment in its first tab and starts GPSTracker through
 * RadarApp.startTracker; GPS fixes go through the LocationManager shadow, driving north on the
 * radar road. Then the GPSTracker rules the alerts rest on.
 */
public class TrackingTest extends AppTest {
    Application app;
    ActivityController<MainActivity> main;
    ServiceController<GPSTracker> service;
    GPSTracker tracker;
    /**
     * Every TextToSpeech the app has created, in order of creation, so spoken() reads all of them
     * and voiceReady initialises each one only once.
     */
    final List<TextToSpeech> voices = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer the app creates, filled by the create listener set in startApp,
     * so played() can search their data sources.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // Plain statics of the app survive from test to test.
        RadarDatabase.instance = null;
        GPSTracker.instance = null;
        // alertIsConfirmedOnTheEighthFix sets this to false, so it is put back before each test.
        GPSTracker.alertOnRoute = true;
        // Cleared by reflection so that settings changed by one test, such as vibrateAlert or
        // speedAlert, don't carry into the next.
        ReflectionHelpers.setStaticField(Settings2.class, "instance", null);

        app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity is built, since startApp then expects the activity to have
        // started GPSTracker.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings2.setMapCountry("de");
        RadarDatabase.setCountry("de");
        new File(RadarHelper.databaseDir).mkdirs(); // as Splash makes it
        app.getSharedPreferences("TUTORIAL", 0).edit().putBoolean("isShowTutorial", true).commit(); // seen
        // The device plays any sound in 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Each new player is recorded as it is created; played() later matches their data sources
        // against a raw resource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Makes the locale named by R.string.tts_lang available to the shadow speech engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(app.getString(R.string.tts_lang)));

        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops whatever MainActivity started during setup, so later getNextStartedActivity calls
        // see only the activities that toolbar clicks start.
        shadowOf(main.get()).clearNextStartedActivities();
        // The service started on setup must be GPSTracker; its intent is reused so the built
        // service gets the same extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1, the order in which the system
        // delivers them.
        service = Robolectric.buildService(GPSTracker.class, started).create().startCommand(0, 1);
        tracker = service.get();
        // Readies whichever TextToSpeech setup created, if any, so speech works from the first
        // fix.
        voiceReady();
    }

    @After
    public void stopApp() {
        // Both controllers are destroyed so that the next test builds new instances.
        main.destroy();
        service.destroy();
    }

    /** The speech engine reports ready, as the platform does for each new TextToSpeech. */
    void voiceReady() {
        // Only the latest instance is checked, so this has to run after each step that could
        // create one; drive calls it after every fix.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !voices.contains(tts)) {
            voices.add(tts);
            // Reporting SUCCESS through the listener the app registered completes the engine's
            // init, as the platform would.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    List<String> spoken() {
        // Spoken text from every engine, in order of engine creation and then in each engine's own
        // order.
        return voices.stream().flatMap(tts -> shadowOf(tts).getSpokenTextList().stream()).collect(Collectors.toList());
    }

    boolean played(int sound) {
        // Builds the DataSource that a player opened on this raw resource id would hold, so an
        // equal source means the sound was loaded.
        DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + sound));
        return players.stream().anyMatch(player -> source.equals(player.getDataSource()));
    }

    /**
     * A bare fix with no speed or time, enough for findNearestAlert, which reads position and
     * bearing.
     */
    static Location at(double latitude, double longitude, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setBearing(bearing);
        return fix;
    }

    /** A GPS fix heading north on the radar road at the given speed, then a second of driving. */
    void drive(double latitude, float kmh) {
        Location fix = at(latitude, 11.6, 0);
        // km/h to m/s: 72 km/h becomes 20 m/s.
        fix.setSpeed(kmh / 3.6f);
        // Stamped with the shadow clock, which idleFor moves on by one second for each drive.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // A second of looper time lets posted work and timers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        voiceReady();
    }

    /** Fix k of a drive in 20 m steps from 556 m before the first radar (48.309, fixed 50). */
    void driveStep(int k) {
        // 0.00018 degrees of latitude is about 20 m, so step k lies 556 − 20k m before the radar:
        // step 13 is at 296 m, step 26 at 36 m, and step 28 is 4 m past it.
        drive(48.3040 + k * 0.00018, 72);
    }

    GoogleMap map() {
        // The one-element array lets the lambda hand the map out; it is read right after the call,
        // so the callback must have run inside getMapAsync.
        GoogleMap[] map = new GoogleMap[1];
        RadarFragment.instance.mapFragment.getMapAsync(m -> map[0] = m);
        return map[0];
    }

    static int imageOf(View view, int id) {
        // The resource id the ImageView's drawable was created from, read through the drawable's
        // shadow.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void radarScreenShowsSpeedNearestRadarAndGpsLight() throws Exception {
        View screen = RadarFragment.instance.getView();
        // Before any fix the screen shows the no-radars text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_radars).getVisibility());

        // 48.306 lies 0.003 degrees, about 334 m, south of the fixed 50 at 48.309, which is the
        // value the distance field must show.
        drive(48.3060, 90);
        assertEquals("90", textOf(screen, R.id.tv_velocidad));
        assertEquals("km/h", textOf(screen, R.id.tv_velunits));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_no_radars).getVisibility());
        assertEquals("334 m", textOf(screen, R.id.tv_distance_nearest));
        assertEquals("Fixed radar\n50 km/h", textOf(screen, R.id.tv_desc_nearest));
        assertEquals("B13 km 1.0 northbound", textOf(screen, R.id.tv_address_nearest));
        assertNotNull(((ImageView) screen.findViewById(R.id.imageNearest)).getDrawable());
        // The map shows the radars around, the nearest among them.
        assertTrue(map().getMarkers().stream().anyMatch(marker -> marker.getTag() == tracker.nearestAlert));
        // The light changes after the fix has been handled, so it is polled rather than asserted
        // at once.
        waitFor("the GPS light to leave red", () -> imageOf(screen, R.id.imageLight) != R.drawable.red_light);
    }

    @Test
    public void toolbarTogglesChangeSettingsAndScreen() {
        View screen = RadarFragment.instance.getView();
        SharedPreferences stored = Settings2.getPreferences(app);
        GoogleMap map = map();

        // Background GPS off: the stored flag goes false and the button is dimmed to alpha 0x80,
        // half of 255.
        screen.findViewById(R.id.gpsOnBarButton).performClick();
        assertFalse(stored.getBoolean("m_bBackgroundGPS", true));
        assertEquals(0x80, ((ImageView) screen.findViewById(R.id.gpsOnBarButton)).getImageAlpha());

        // With the map hidden, its container is gone and the first child of canvas_map is shown in
        // its place.
        screen.findViewById(R.id.showMapBarButton).performClick();
        assertFalse(stored.getBoolean("m_bShowMap", true));
        assertEquals(View.GONE, screen.findViewById(R.id.mapFragmentContainer).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) screen.findViewById(R.id.canvas_map)).getChildAt(0).getVisibility());

        // Representation system 1 is the 3D mode: the icon changes and the camera is tilted 45
        // degrees.
        screen.findViewById(R.id.mapModeBarButton).performClick();
        assertEquals(1, stored.getInt("m_iRepresentationSystem", 0));
        assertEquals(R.drawable.icon_3d, imageOf(screen, R.id.mapModeBarButton));
        assertEquals(45, map.getCameraPosition().tilt, 0);

        screen.findViewById(R.id.showTrafficBarButton).performClick();
        assertTrue(stored.getBoolean("m_bShowTraffic", false));
        assertTrue(map.isTrafficEnabled());

        // Automatic, then off, then on.
        screen.findViewById(R.id.nightModeBarButton).performClick();
        screen.findViewById(R.id.nightModeBarButton).performClick();
        // Two clicks from the default reach mode 2, which the stored value and the icon both
        // reflect.
        assertEquals(2, stored.getInt("m_iNightMode", 0));
        assertEquals(R.drawable.icon_night_on, imageOf(screen, R.id.nightModeBarButton));
        // In that mode the map has a style set.
        assertNotNull(map.getMapStyle());

        // Each click starts an activity; they are read in order, which works only because startApp
        // cleared those that setup started.
        screen.findViewById(R.id.proVersionBarButton).performClick();
        assertEquals(GoProActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.tutorialButton).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nightMapColoursAreMixedWithTheTintAsSixHexDigits() throws Exception {
        JSONArray style = new JSONArray("[{\"stylers\": [{\"color\": \"#606060\"}]}]");
        // Called by reflection, and the assertion reads the same array, so the method changes the
        // stylers in place.
        ReflectionHelpers.callInstanceMethod(RadarFragment.instance, "adjustMapStylers",
                ClassParameter.from(JSONArray.class, style), ClassParameter.from(int.class, Color.parseColor("#66BB6A")));
        // The expected value matches each channel multiplied by the tint's channel over 255 and
        // truncated: 96·102/255 = 38.4 → 0x26, 96·187/255 = 70.4 → 0x46, 96·106/255 = 39.9 → 0x27,
        // each written as two hex digits.
        assertEquals("#264627", style.getJSONObject(0).getJSONArray("stylers").getJSONObject(0).getString("color"));
    }

    @Test
    public void approachingRadarIsWarnedByVoiceDialogVibrationAndBeepUntilPassed() {
        Settings2.getInstance().vibrateAlert = true;
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Steps 0 to 12 stop at 316 m, still outside the 300 m warning range, so nothing is
        // spoken.
        for (int k = 0; k <= 12; k++) driveStep(k); // 316 m away
        assertTrue(spoken().isEmpty());
        driveStep(13); // 296 m: within the 300 m of a fixed 50
        assertEquals(Arrays.asList("Warning. Fixed radar. Limit 50."), spoken());
        // The first warning vibrates once for 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        RadarAlertDialog dialog = RadarHelper.alertDialog;
        assertTrue(dialog.isShowing());
        assertEquals("B13 km 1.0 northbound", ((TextView) dialog.findViewById(R.id.tv_alert_address)).getText().toString());
        // The dialog shows the driving speed, the 72 km/h that driveStep uses.
        assertEquals("72 km/h", ((TextView) dialog.findViewById(R.id.tv_alert_vel)).getText().toString());
        // No proximity beep yet at 296 m.
        assertFalse(played(R.raw.beep_prox));

        for (int k = 14; k <= 26; k++) driveStep(k); // 36 m: within the last sixth
        // A sixth of 300 m is 50 m; step 25 is at 56 m and step 26 at 36 m, so the beep starts
        // inside that last sixth.
        assertTrue(played(R.raw.beep_prox));
        // Entering the last sixth also vibrates, this time for 1500 ms.
        assertEquals(1500, shadowOf(vibrator).getMilliseconds());

        driveStep(28); // 4 m past it: the next radar ahead is the traffic light
        // Once the radar has been passed its dialog is closed.
        assertFalse(dialog.isShowing());
        assertEquals("B13 km 3.0 junction", tracker.nearestAlert.label);
    }

    @Test
    public void lostGpsIsSpokenThirtySecondsAfterTheLastFix() throws Exception {
        drive(48.3000, 50);
        Settings2.getInstance().soundOutput = 1; // shared with other apps: audio focus is asked for
        // The platform reports the provider out of service, and no fix comes for 31 s. The
        // tracker's poll timer reads the wall clock, which Robolectric leaves real for the app's
        // classes, so the last fix is moved back instead of waiting.
        tracker.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        // 31000 ms back puts the last fix past the 30 s the message waits for.
        GPSTracker.lastFixTime -= 31000;
        String lost = app.getString(R.string.gps_lost_message);
        waitFor("the GPS-lost message", () -> spoken().contains(lost));
    }

    @Test
    public void notificationStopActionStopsTheTrackerOnceTheAppIsInBackground() throws Exception {
        // While the activity is in front, the foreground notification carries the app's title.
        Notification front = shadowOf(tracker).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title), shadowOf(front).getContentTitle());

        // Pausing the activity puts the app in the background, and the tracker posts a
        // notification whose first action is the stop action.
        main.pause();
        Notification back = shadowOf(tracker).getLastForegroundNotification();
        assertEquals(app.getString(R.string.stop_radarbot), back.actions[0].title.toString());
        // Sending the action's PendingIntent and idling the looper delivers it, which must stop
        // GPSTracker.
        back.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void radarAheadIsCheckedAgainstTheDrivingRoute() throws Exception {
        // Steps 0 to 8 end 396 m before the radar at 48.309.
        for (int k = 0; k <= 8; k++) driveStep(k);
        // Polled, since the directions request is answered asynchronously.
        waitFor("the directions answer", () -> tracker.routeRequestCount > 0);
        assertEquals("B13 km 1.0 northbound", tracker.routeAlert.label);
        assertTrue(GPSTracker.alertOnRoute);
        // The radar found on the route stays active while alertOnRoute stays true.
        assertTrue(tracker.routeAlert.active);
    }

    List<String> radial() {
        // Labels of the alerts the database currently holds around the driver.
        return RadarDatabase.getInstance().radialPois.stream().map(alert -> alert.label).collect(Collectors.toList());
    }

    @Test
    public void radarsAreLoadedWithin12KmAndReloadedAfter6Km() {
        drive(48.2600, 90); // 48.372 is 12.5 km away, 48.363 11.5 km
        assertTrue(radial().contains("B13 km 7.0 junction"));
        assertFalse(radial().contains("B13 km 8.0 northbound"));
        // At 48.315 the driver is 0.055 degrees, about 6.1 km, from where the last load took
        // place, past the 6 km reload distance, and 48.372 is now about 6.3 km ahead, inside the
        // 12 km range.
        drive(48.3150, 90);
        assertTrue(radial().contains("B13 km 8.0 northbound"));
    }

    @Test
    public void nearestAlertIsTheClosestAheadWithOffHeadingOnesFarther() {
        List<Alert> around = RadarDatabase.getInstance().radialPois;
        // Emptied so that only the alerts added below are candidates.
        around.clear();
        Alert behind = new Alert(2, 48.3120, 11.6, 50, "167 m behind");
        Alert aside = new Alert(2, 48.3135, 11.60135, 50, "100 m at 90 degrees");
        Alert diagonal = new Alert(2, 48.315408, 11.602867, 50, "300 m at 45 degrees");
        Alert ahead = new Alert(2, 48.3165, 11.6, 50, "333 m ahead");
        around.addAll(Arrays.asList(behind, aside, diagonal, ahead));
        // Facing north, the alert 333 m ahead wins over the one 300 m off at 45 degrees and the
        // one 100 m off at 90 degrees, so beyond 150 m alerts off the heading rank as farther than
        // they are.
        assertSame(ahead, tracker.findNearestAlert(at(48.3135, 11.6, 0)));
        // Facing south, the alert 167 m behind is the one straight ahead.
        assertSame(behind, tracker.findNearestAlert(at(48.3135, 11.6, 180)));
        // Within 150 m an alert off the heading counts at its true distance.
        Alert near = new Alert(2, 48.314263, 11.601147, 50, "120 m at 45 degrees");
        around.add(near);
        // At 120 m, inside 150 m, the alert 45 degrees off beats the one 333 m straight ahead.
        assertSame(near, tracker.findNearestAlert(at(48.3135, 11.6, 0)));
        // Facing west, every alert lies 90 degrees or more off the heading, and none is returned.
        assertNull(tracker.findNearestAlert(at(48.3135, 11.6, 270)));
    }

    @Test
    public void alertIsConfirmedOnTheEighthFixHeldOffRouteAndEndedAfter25mPast() {
        Alert radar = new Alert(2, 48.309, 11.6, 50, "a"), other = new Alert(2, 48.336, 11.6, 80, "b");
        // Seven fixes at 100 m return false; the eighth fix at that distance confirms the
        // approach.
        for (int fix = 1; fix < 8; fix++) assertFalse(tracker.updateApproach(radar, 100));
        assertTrue(tracker.updateApproach(radar, 100));

        // The route check found this radar off the road: it stays silent while "radars on my way"
        // is on.
        tracker.nearestAlert = tracker.routeAlert = radar;
        GPSTracker.alertOnRoute = false;
        // The nearest alert is the route check's off-road radar and alertOnRoute is false, so the
        // alert is held back.
        assertFalse(tracker.isAlertAllowed());
        tracker.nearestAlert = other;
        // A nearest alert other than routeAlert isn't affected by the route check.
        assertTrue(tracker.isAlertAllowed());
        tracker.nearestAlert = radar;
        Settings2.getInstance().radarsMyWay = false;
        // With radarsMyWay off, the route check is ignored.
        assertTrue(tracker.isAlertAllowed());

        // Receding ends it after 25 m in a row; a fix that comes no farther starts the count over.
        int[] past = {110, 120, 118, 128, 138};
        for (int distance : past) assertTrue(tracker.updateApproach(radar, distance));
        assertFalse(tracker.updateApproach(radar, 148));
        // A different alert starts a fresh count, so its first fix at 50 m isn't confirmed.
        assertFalse(tracker.updateApproach(other, 50));
    }

    @Test
    public void speedBeepsWhenTheLimitOfTheRadarOrTheDriversOwnIsPassed() {
        Alert limit50 = new Alert(2, 48.309, 11.6, 50, "a"), noLimit = new Alert(3, 48.327, 11.6, 0, "b");
        Settings2 settings = Settings2.getInstance();
        tracker.checkSpeedLimit(limit50, 80); // speed alerts are off
        settings.speedAlert = true;
        // Exactly at the limit gives no beep, and the radar with limit 0 gives none at 80.
        tracker.checkSpeedLimit(limit50, 50);
        tracker.checkSpeedLimit(noLimit, 80);
        assertFalse(played(R.raw.beep_speed));
        // One km/h over the 50 limit beeps.
        tracker.checkSpeedLimit(limit50, 51);
        assertTrue(played(R.raw.beep_speed));

        // The driver's own limit is checked on every fix; index 0 (no limit) never beeps.
        settings.fixedSpeedAlert = true;
        // With the default limit index 0, 85 km/h gives no beep.
        drive(48.3000, 85);
        settings.speedAlertLimit = 2; // 80 km/h
        // 75 km/h stays under 80.
        drive(48.3002, 75);
        assertFalse(played(R.raw.beep_speed_fixed));
        // 85 km/h is over 80 and beeps the driver's own limit sound.
        drive(48.3004, 85);
        assertTrue(played(R.raw.beep_speed_fixed));
    }
}

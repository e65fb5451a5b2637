/*
 * Drives the app through a simulated trip in Robolectric to check the poll that follows an alert
 * dialog. startApp builds the state the start would leave: country "de", remote config defaults,
 * location permission, MainActivity and a started GPSTracker service. stopApp tears both down
 * again. The helpers are static so that ReportAlertTest can reuse them. Each fix simulates a GPS
 * location and advances the main looper one second, recording its latitude in the static at;
 * driveUntil steps that latitude forward until a condition holds, and answerPoll closes the alert
 * dialog and clicks an answer in the poll shown next.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The rate poll after an alert dialog closes: driving up to an alert on the radar road,
 * closing its dialog and answering the poll, which votes at the web-service stand-in.
 */
public class RatePollTest extends AppTest {

    /**
     * These are static so the static helpers and other test classes share them; startApp sets
     * both, so stopApp only works after startApp.
     */
    static ActivityController<MainActivity> main;
    static ServiceController<GPSTracker> tracker;

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    @After
    public void tearDown() {
        stopApp();
    }

    /** The app as it stands after the start with Germany picked: MainActivity and the tracker. */
    static void startApp() throws Exception {
        // As Splash does before the radar file is first loaded.
        Settings2.setMapCountry("de");
        RadarDatabase.setCountry("de");
        // Loads the remote config before MainActivity is built, so the screen starts from those
        // values.
        RemoteConfig.fetchRemoteConfig();
        // The radar file is written under this directory, so it must exist before the activity
        // loads it.
        new java.io.File(RadarHelper.databaseDir).mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The alert sounds play as clips of half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, as for a service
        // started once.
        tracker = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1);
        // Lets the startup work that was posted run during one simulated second.
        idle(1);
    }

    static void stopApp() {
        // Ends the service and walks the activity through its remaining lifecycle, so neither is
        // still running when the next test starts.
        tracker.destroy();
        main.pause().stop().destroy();
    }

    static void idle(int seconds) {
        // idleFor moves the main looper's clock forward by the span and runs every task due within
        // it, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The latitude of the last fix. */
    static double at;

    /** A GPS fix on the radar road (longitude 11.6), heading north, then a second of time. */
    static void fix(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Assigns at in the same expression, so the next driveUntil step continues from this fix.
        location.setLatitude(at = latitude);
        location.setLongitude(11.6);
        location.setSpeed(speed);
        location.setBearing(0);
        location.setAccuracy(5);
        // Both the wall-clock and the elapsed-realtime stamp are set to now, so the fix is current
        // in either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands the fix to its registered listeners; the idle that
        // follows lets the app react.
        shadowOf(lm).simulateLocation(location);
        idle(1);
    }

    /** Drives on north in 2.2 m steps, a fix a second, until done holds (the service answers meanwhile). */
    static void driveUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Each poll checks done first and only drives when it is false, so no extra fix is sent
        // once the condition holds.
        waitFor(what, () -> {
            if (done.getAsBoolean()) return true;
            // 0.00002 degrees of latitude × about 111,000 m per degree ≈ 2.2 m per simulated
            // second.
            fix(at + 0.00002, 15);
            return false;
        });
    }

    /** Drives north from the given latitude until the alert dialog shows. */
    static void driveUntilAlert(double latitude) throws InterruptedException {
        // Seeds at, because driveUntil always steps from the last recorded latitude.
        at = latitude;
        driveUntil("alert dialog", () -> RadarHelper.alertDialog != null && RadarHelper.alertDialog.isShowing());
    }

    /** Closes the alert dialog as the user does and answers the poll that follows. */
    static void answerPoll(boolean right) {
        // cancel takes the dialog's cancel path, as the back key would; the second of idling lets
        // the poll be posted and shown.
        RadarHelper.alertDialog.cancel();
        idle(1);
        // This is the poll only if no other dialog opened during that second.
        Dialog poll = ShadowDialog.getLatestDialog();
        assertTrue(poll.isShowing());
        // right picks which of the two poll buttons is clicked; either must close the poll.
        poll.findViewById(right ? R.id.confirmButton : R.id.wrongButton).performClick();
        assertFalse(poll.isShowing());
    }

    @Test
    public void radarVoteRaisesTheReliabilityTheTrackerFetches() throws Exception {
        // Mobile radars are shown once their speed filter is on; 48.318 is a mobile 70.
        Settings2.getInstance().camouflagedRadarFilters.put(70, true);
        // Starting at 48.3170, 0.001° (about 111 m) south of the radar at 48.318, the drive
        // reaches it after roughly 50 steps of 2.2 m.
        driveUntilAlert(48.3170);
        assertEquals(1, GPSTracker.instance.nearestAlert.type);

        answerPoll(true);

        // Driving on, the tracker asks for the reliability again and the alert dialog takes it.
        String high = main.get().getString(R.string.reliability_fmt, "High");
        // label is looked up once, so the dialog must stay the same instance while the drive goes
        // on.
        TextView label = RadarHelper.alertDialog.findViewById(R.id.reliabilityLabel);
        driveUntil("high reliability", () -> high.equals(label.getText().toString()));
    }

    @Test
    public void wrongVoteTakesAUserAlertOffTheList() throws Exception {
        boolean[] reported = new boolean[1];
        // Reports a user alert at 48.3225 with type 0; the callback records success only when no
        // error is passed.
        RadarWebService.notifyAlert(48.3225, 11.6, 0, "Stau", (json, error) -> reported[0] = error == null);
        waitFor("the alert reported", () -> reported[0]);

        // Starts about 111 m (0.001°) south of the reported alert.
        driveUntilAlert(48.3215);
        assertEquals(11, GPSTracker.instance.nearestAlert.type);
        // The reported alert is the only extra POI, so an empty list afterwards shows that it was
        // taken off.
        assertEquals(1, RadarDatabase.getInstance().getExtraPois().size());

        answerPoll(false);
        // The list is read again on each step, because the tracker reloads the alerts only on
        // later fixes, not at the vote.
        driveUntil("alerts reloaded", () -> RadarDatabase.getInstance().getExtraPois().isEmpty());
    }
}

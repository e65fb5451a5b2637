/*
 * Drives MainActivity and its screens through pause, resume, stop and destroy under Robolectric.
 * It checks the effects on the GPSTracker service, on toasts and dialogs, and on the alarm volume.
 * freshApp puts the app in its state after a first start. Robolectric queues started and stopped
 * service intents instead of running them, and service reads that queue, so tests assert on
 * intents. A test that needs a running service builds it itself.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** App lifecycle, volume and back keys, and BaseActivity's pause and resume flags. */
public class LifecycleTest extends AppTest {

    /** Location granted, the tutorial seen and Germany stored, as after the first start. */
    static Context freshApp(boolean backgroundGps) {
        // The map and the radar database both get country de. backgroundGps is set only on the
        // Settings2 object in memory and is not saved.
        RadarApp app = (RadarApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("TUTORIAL", 0).edit().putBoolean("isShowTutorial", true).commit();
        Settings2.setMapCountry("de");
        RadarDatabase.setCountry("de");
        // mkdirs does nothing when the folder is already there, so every test may call freshApp
        // again.
        new File(RadarHelper.databaseDir).mkdirs();
        Settings2.getInstance().backgroundGps = backgroundGps;
        return app;
    }

    /** The next started (or stopped) service intent of the given class, or null. */
    static Intent service(boolean started, Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNext call removes an intent from Robolectric's queue, so intents of other
        // classes skipped here are gone for later calls. Null means the queue ran out without a
        // match.
        for (Intent i; (i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    @Test
    public void pauseStopsTheTrackerOrKeepsItWithARefreshedNotification() {
        freshApp(false);
        // setup runs create, start, resume and visible, and after it the tracker counts as
        // running.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(RadarApp.isServiceRunning());
        main.pause();
        assertNotNull(service(false, GPSTracker.class));
        assertFalse(RadarApp.isServiceRunning());

        // With background GPS the tracker stays, and its notification now offers to stop it.
        Settings2.getInstance().backgroundGps = true;
        main.resume();
        // Robolectric does not run started services, so the tracker is built here to read its
        // foreground notification.
        GPSTracker tracker = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1).get();
        assertNull(shadowOf(tracker).getLastForegroundNotification().actions);
        main.pause();
        // No stop intent was sent: with background GPS on, the tracker keeps running after the
        // pause.
        assertNull(service(false, GPSTracker.class));
        // The notification posted on this pause replaces the earlier one, and its first action is
        // the stop action.
        Notification.Action[] actions = shadowOf(tracker).getLastForegroundNotification().actions;
        assertEquals(tracker.getString(R.string.stop_radarbot), actions[0].title.toString());
    }

    @Test
    public void homeAndRecentAppsPressesWarnThatBackgroundAlertsAreLocked() {
        Context app = freshApp(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String warning = app.getString(R.string.overlay_locked_message);
        // No close-system-dialogs broadcast came before this pause, so no warning is expected.
        main.pause(); // the screen goes off
        assertFalse(ShadowToast.showedToast(warning));
        for (String reason : new String[] {"homekey", "recentapps"}) {
            main.resume();
            // Reset so each round sees only the toast from its own pause.
            ShadowToast.reset();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            // Idling the main looper delivers the broadcast before the pause that follows.
            shadowOf(Looper.getMainLooper()).idle();
            main.pause();
            // The reason is passed as the message, so a failure names the round it came from.
            assertTrue(reason, ShadowToast.showedToast(warning));
        }
    }

    @Test
    public void volumeKeysSetTheAlertStreamAndBackAsksBeforeLeaving() {
        freshApp(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at its maximum. With a maximum of 7, volume down gives 6 and
        // volume up gives 7 again.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // A true result shows the key was consumed, and the change lands on STREAM_ALARM.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Back opens the exit question; the activity does not finish until a button is pressed.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_exit_gps), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // stop
        // Idle lets the work posted by the click finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Leaving through this button also sends a stop for the tracker.
        assertNotNull(service(false, GPSTracker.class));
    }

    @Test
    public void aScreenClosedOrRotatedBeforeItShowsIsDestroyed() {
        freshApp(true);
        // Created only, then finished and destroyed without ever starting.
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).create();
        tutorial.get().finish();
        tutorial.destroy();
        assertTrue(tutorial.get().isDestroyed());
        tutorial = Robolectric.buildActivity(TutorialActivity.class).create().start();
        // saveInstanceState between start and stop is the order of a rotation, and destroy must
        // still complete after it.
        tutorial.saveInstanceState(new Bundle()).stop().destroy();
        assertTrue(tutorial.get().isDestroyed());
    }

    /** Without background GPS the pause message stops the tracker, so a stop shows the message was sent. */
    @Test
    public void onlyLeavingTheAppSendsThePauseMessage() {
        freshApp(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening another app leaves it (0x8); the next resume is back in the foreground.
        main.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")));
        // With background GPS off, a tracker stop shows the pause message went out. Ads stay off
        // until the next resume.
        main.pause();
        assertNotNull(service(false, GPSTracker.class));
        assertFalse(RadarHelper.shouldShowAds());
        main.resume();
        assertTrue(RadarHelper.shouldShowAds());

        // Opening one of its own screens (0x4) doesn't; nor does that screen finishing (0x2).
        main.get().startActivity(new Intent(main.get(), TutorialActivity.class));
        // The main screen pauses and stops before the tutorial it opened is set up and closed with
        // its button.
        main.pause().stop();
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        tutorial.get().findViewById(R.id.closeButton).performClick();
        tutorial.pause();
        // The main screen restarts and resumes before the tutorial stops and is destroyed. This is
        // the order Android uses when a finished screen returns to the one below it.
        main.restart().resume();
        tutorial.stop().destroy();
        // The stop found earlier was already taken from the queue, so null means none was sent
        // during the tutorial round trip.
        assertNull(service(false, GPSTracker.class));

        // Back on the last screen left (the finished one is off the stack) leaves it.
        main.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back is confirmed with the positive button. With background GPS off, the pause that
        // follows shows up as a tracker stop again.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause();
        assertNotNull(service(false, GPSTracker.class));
    }
}

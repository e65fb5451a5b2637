/*
 * Runs the background overlay end to end, with the gift feature on, overlay drawing allowed and
 * showOverlay saved. The main screen and tracker start, and a GPS fix is fed in. Pausing the main
 * screen makes the tracker ask for OverlayService, which the test starts from that queued intent.
 * It finds the RadarOverlay among the window manager's views, checks its labels, drags it in both
 * orientations and opens the speech alert over other apps. drag and turn send the touches and the
 * orientation changes.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridemex.radarbot.ui.RadarOverlay;
import com.bridemex.radarbot.ui.SpeechAlertDialog;
import com.radar.germany.R;
import com.renroren.ui.overlay.OverlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The background overlay with the background-alerts feature. */
public class OverlayTest extends AppTest {

    @Test
    public void backgroundOverlayShowsSpeedAndAlertAndKeepsItsPlacePerOrientation() throws Exception {
        Context app = LifecycleTest.freshApp(true);
        AppFeatures.enableFeature(app, "gift_background_alerts");
        ShadowSettings.setCanDrawOverlays(true);
        Settings2.getInstance().showOverlay = true;
        Settings2.getInstance().save();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not start services, so the tracker is built and started here to receive
        // the fix.
        Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER); // 1 km south of the first camera, at 72 km/h
        fix.setLatitude(48.300);
        fix.setLongitude(11.6);
        // 20 m/s times 3.6 gives the 72 km/h the speed label must show.
        fix.setSpeed(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // The app goes to the background: the tracker asks for the overlay; the system starts it.
        main.pause();
        Intent start = LifecycleTest.service(true, OverlayService.class);
        // Built from the queued intent, so the service receives the intent the tracker sent.
        OverlayService service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = null;
        // The last RadarOverlay among the window's views is kept. If there is none, overlay stays
        // null and the label lookup throws NullPointerException.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof RadarOverlay) overlay = v;

        assertEquals("72 km/h", ((TextView) overlay.findViewById(R.id.speedLabel)).getText().toString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.nearestGroup).getVisibility());
        assertEquals("1.0 km", ((TextView) overlay.findViewById(R.id.nearestDistanceLabel)).getText().toString());

        // Dragged in portrait, dragged elsewhere in landscape, back in portrait at its portrait place.
        drag(overlay, 10, 10, 50, 40);
        // The first drag moves 40 across and 30 down, which the portrait check later expects as x
        // 40 and y 30.
        turn(app, "+land");
        drag(overlay, 50, 40, 80, 30);
        // The -1 default tells a missing key from a stored place. The 70 equals 40 plus the 30
        // across of the landscape drag.
        assertEquals(70, PreferenceManager.getDefaultSharedPreferences(app).getInt("Landscape.RadarOverlay.x", -1));
        turn(app, "+port");
        // Read after the return to portrait, so the params must hold the portrait place and not
        // the landscape one.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(40, lp.x);
        assertEquals(30, lp.y);

        // The new-alert button asks for the alert over other apps; coming back removes the overlay.
        overlay.findViewById(R.id.newAlertButton).performClick();
        Dialog speech = ShadowDialog.getLatestDialog();
        assertTrue(speech instanceof SpeechAlertDialog && speech.isShowing());
        // The dialog uses the overlay window type, which lets it show over other apps.
        assertEquals(OverlayService.getOverlayType(), speech.getWindow().getAttributes().type);
        main.resume();
        // One resume both closes the dialog and stops OverlayService.
        assertFalse(speech.isShowing());
        assertNotNull(LifecycleTest.service(false, OverlayService.class));
    }

    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        // All three events share t as their down time, with rising event times, so the view reads
        // them as one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void turn(Context app, String qualifiers) {
        // The qualifiers change the configuration Robolectric reports. The broadcast and idle let
        // configuration-change receivers run before the next drag or check.
        RuntimeEnvironment.setQualifiers(qualifiers);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

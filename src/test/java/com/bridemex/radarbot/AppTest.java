/*
 * Base class for the Robolectric tests. Before each test it starts and resets RadarServiceStandIn,
 * creates the Firebase provider and calls freshProcess, in that order. waitFor and
 * waitForStartedActivity let tests poll for results that come from background threads, which a
 * single idle of the main looper would miss.
 */
package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridemex.billing.StoreManager;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.renroren.ui.overlay.OverlayService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import radarhost.RadarServiceStandIn;

/**
 * What every test shares: the web-service stand-in running, the manifest's Firebase provider
 * created, as Android creates it before the application (Robolectric 4.18 leaves providers out),
 * and the app's statics as a new process has them (plain Java statics outlive a Robolectric test,
 * and so does the one LocalBroadcastManager with the receivers of earlier tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpHost() {
        RadarServiceStandIn.start();
        RadarServiceStandIn.reset();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        freshProcess();
    }

    static void freshProcess() {
        // Resets StoreManager's statics by reflection, so a renamed or retyped field fails here at
        // run time, not at compile time.
        for (String name : new String[] {"setupDone", "busy"})
            ReflectionHelpers.setStaticField(StoreManager.class, name, false);
        for (String name : new String[] {"helper", "inventory", "skus"})
            ReflectionHelpers.setStaticField(StoreManager.class, name, null);
        // These collections are cleared in place, not replaced, so the class keeps holding the
        // same objects.
        for (String name : new String[] {"listeners", "commandQueue"})
            ReflectionHelpers.<Collection<?>>getStaticField(StoreManager.class, name).clear();
        ReflectionHelpers.setStaticField(BaseActivity.class, "firstResume", true);
        ReflectionHelpers.<List<?>>getStaticField(BaseActivity.class, "activityStack").clear();
        ReflectionHelpers.setStaticField(Settings2.class, "instance", null);
        ReflectionHelpers.setStaticField(OverlayService.class, "instance", null);
        RadarDatabase.instance = null;
        GPSTracker.instance = null;
        MainActivity.instance = null;
        RadarHelper.alertDialog = null;
        RadarApp app = RadarApp.getInstance();
        LocalBroadcastManager messages = LocalBroadcastManager.getInstance(app);
        // The receiver map is copied first because unregisterReceiver removes entries from it
        // during the loop. The application's own pause and resume receivers are left registered.
        for (BroadcastReceiver r : new ArrayList<>(ReflectionHelpers.<Map<BroadcastReceiver, ?>>getField(messages, "mReceivers").keySet()))
            if (r != app.pauseReceiver && r != app.resumeReceiver) messages.unregisterReceiver(r);
    }

    /** Idles the main looper in steps, letting background requests run, until done() holds. */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time plus a 50 ms real sleep: about 20 s of
        // simulated time and at least 10 s of real waiting before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            // The real sleep gives background threads time to finish and post their results to the
            // main looper.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next activity that the given one starts, waiting for it. */
    static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // for the caller.
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}

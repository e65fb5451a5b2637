package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import radarhost.RadarServiceStandIn;

/**
 * What every test shares: the web-service stand-in running, and the manifest's Firebase provider
 * created, as Android creates it before the application (Robolectric 4.18 leaves providers out).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpHost() {
        RadarServiceStandIn.start();
        RadarServiceStandIn.reset();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Idles the main looper in steps, letting background requests run, until done() holds. */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next activity that the given one starts, waiting for it. */
    static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}

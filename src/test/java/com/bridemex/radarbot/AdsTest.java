/*
 * Robolectric tests of ad display. Static helpers put the app in a returning user's state, with
 * location granted, country de and the radar files copied, and then start MainActivity or Splash.
 * idle from ProUpgradeTest runs pending main-thread work, so ad callbacks arrive before each
 * assertion. The banner test flips the pro flag on a running activity. The interstitial test marks
 * first use as done before Splash starts.
 */
package com.bridemex.radarbot;

import static com.bridemex.radarbot.ProUpgradeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Ads through the ads stand-in: the main screen's banner, the interstitial of a later
 * start, and no banner once pro. The rewarded video that unlocks an update is UpdateCheckTest's.
 */
public class AdsTest extends AppTest {

    /** Location allowed and Germany chosen, as after the first start's questions. */
    static void allowLocationInGermany() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This sets the map country, which is separate from the radar database country that
        // returningUser sets.
        Settings2.setMapCountry("de");
    }

    /** A device that ran the app before: Germany's radar file is in place too. */
    static void returningUser() {
        allowLocationInGermany();
        RadarDatabase.setCountry("de");
        // The directory is made first so that copyDefaultFiles has somewhere to write.
        new File(RadarHelper.databaseDir).mkdirs();
        RadarDatabase.copyDefaultFiles(false);
    }

    static ActivityController<MainActivity> startMain() {
        returningUser();
        // setup drives create, start and resume, and the idle after it runs the work those steps
        // posted, such as the banner load.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    @Test
    public void theBannerShowsForFreeUsersAndHidesOncePro() {
        ActivityController<MainActivity> main = startMain();
        View banner = main.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The flag changes while the activity is running, so the banner has to react without a
        // restart.
        RadarHelper.setProUpgraded(true);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        main.pause().resume(); // and it is not loaded again
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aLaterStartShowsAnInterstitialBeforeTheMainScreen() throws Exception {
        returningUser();
        RuntimeEnvironment.getApplication().getSharedPreferences("FIRSTUSEAPP", 0)
                .edit().putBoolean("isFirstUseApp", false).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits through the interstitial's load and show until Splash starts its next activity.
        Intent next = waitForStartedActivity(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(splash.interstitialAd);
        assertFalse(splash.interstitialAd.isLoaded()); // it was shown
        // The loading layout is expected to be hidden by the time the ad has been shown.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.loading_layout).getVisibility());
    }
}

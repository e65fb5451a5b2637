/*
 * Checks how remote config values steer the first start and the gifts given to free users, and how
 * AppFeatures stores and announces feature switches. The first-start test runs Splash into
 * MainActivity and expects the tutorial once and no gifts. giftsGivenUnder writes remote values
 * straight into the FirebaseRemoteConfig defaults map and builds MainActivity to see which gifts
 * it enables. The last test listens on LocalBroadcastManager for the value-changed and Pro
 * messages and checks their count and order.
 */
package com.bridemex.radarbot;

import static com.bridemex.radarbot.ProUpgradeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Remote config as its defaults drive the app, the gift policies it may name, and the
 * feature switches the gifts set (AppFeatures).
 */
public class RemoteConfigTest extends AppTest {

    /**
     * Kept in this order, because giftsGivenUnder returns gifts in it and the expected lists
     * compare by order.
     */
    static final String[] GIFTS = {"gift_background_alerts", "gift_free_updates", "gift_night_themes"};

    @After
    public void defaultsAgain() {
        // Runs after every test, since giftsGivenUnder writes values into the shared config
        // instance.
        RemoteConfig.fetchRemoteConfig();
    }

    @Test
    public void theFirstStartSkipsTheInterstitialAndShowsTheTutorialOnce() throws Exception {
        AdsTest.allowLocationInGermany();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = waitForStartedActivity(splash);
        // On a first start no interstitial is created.
        assertNull(splash.interstitialAd);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loading_layout).getVisibility());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        // getNextStartedActivity pops the intent, so the call after pause and resume sees only a
        // start made by that resume.
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        for (String gift : GIFTS) assertFalse(AppFeatures.isFeatureEnabled(main.get(), gift)); // policy "none"
    }

    /** The main screen of a free user started under the given remote values. */
    static List<String> giftsGivenUnder(String policy, String willChurn) {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the stored features so each call starts with none; otherwise the gifts of an
        // earlier call would appear in the next list.
        app.getSharedPreferences("APP_FEATURES", 0).edit().clear().commit();
        // There is no config server: the values it would send are put where the getters read.
        Map<String, String> values = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "defaults");
        values.put("gift_policy", policy);
        values.put("will_churn", willChurn);
        // Only create runs, so any gift that counts has to be given by then.
        Robolectric.buildActivity(MainActivity.class).create();
        List<String> given = new ArrayList<>();
        for (String gift : GIFTS) if (AppFeatures.isFeatureEnabled(app, gift)) given.add(gift);
        return given;
    }

    @Test
    public void giftPoliciesGiveTheirGiftsToFreeUsers() {
        AdsTest.returningUser();
        RemoteConfig.fetchRemoteConfig();
        assertEquals(List.of(GIFTS), giftsGivenUnder("gift_all", "false"));
        // With will_churn "false", type A gives nothing; with "true" it gives night themes only,
        // and type B adds background alerts.
        assertEquals(List.of(), giftsGivenUnder("gift_likelychurn_type_A", "false"));
        assertEquals(List.of("gift_night_themes"), giftsGivenUnder("gift_likelychurn_type_A", "true"));
        assertEquals(List.of("gift_background_alerts", "gift_night_themes"),
                giftsGivenUnder("gift_likelychurn_type_B", "true"));
    }

    @Test
    public void featuresChangeOnlyWhenTheirValueDoesAndAllAreOnceOnPro() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> messages = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getAction());
            }
        };
        // Both actions go to one receiver, so messages records their relative order.
        IntentFilter filter = new IntentFilter("AppFeatureValueChangedMessage");
        filter.addAction("ProUpgradeMessage");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // enableFeature returns true only when the value changes; the repeat returns false and
        // sends nothing, so one message is expected.
        assertTrue(AppFeatures.enableFeature(app, "gift_night_themes"));
        assertFalse(AppFeatures.enableFeature(app, "gift_night_themes"));
        assertTrue(AppFeatures.isFeatureEnabled(app, "gift_night_themes"));
        assertFalse(AppFeatures.isFeatureEnabled(app, "gift_free_updates"));
        // LocalBroadcastManager delivers through the main looper, so it must idle before messages
        // is read.
        idle();
        assertEquals(List.of("AppFeatureValueChangedMessage"), messages);

        // Two calls must yield a single ProUpgradeMessage and no value-changed message, although
        // gift_free_updates becomes enabled.
        RadarHelper.setProUpgraded(true);
        RadarHelper.setProUpgraded(true);
        idle();
        assertEquals(List.of("AppFeatureValueChangedMessage", "ProUpgradeMessage"), messages);
        assertTrue(AppFeatures.isFeatureEnabled(app, "gift_free_updates"));
        // Pro already turned the feature on, so enabling it reports no change.
        assertFalse(AppFeatures.enableFeature(app, "gift_free_updates"));
    }
}

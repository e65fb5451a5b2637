/*
 * Exercises the pro purchase flow against InAppBillingService's owned flag and StoreManager's
 * command queue. Splash sets the store up and GoProActivity starts a purchase. idle runs the main
 * looper so queued store answers arrive; PushTest reuses it. The owned flag is static, so notOwned
 * clears it after every test.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingService;
import com.bridemex.billing.StoreManager;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pro upgrade against the billing stand-in, which answers unpaid, and the rules of
 * StoreManager's command queue.
 */
public class ProUpgradeTest extends AppTest {

    /**
     * The product id that is marked owned in the billing service and asked for through
     * StoreManager.
     */
    static final String SKU = "pro_upgrade";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void notOwned() {
        // Without this, an owned upgrade from one test would carry into the next.
        InAppBillingService.setOwned(SKU, false);
    }

    @Test
    public void buyingOnTheGoProScreenEndsUnpaid() {
        Robolectric.buildActivity(Splash.class).setup(); // the store is set up at start
        idle();
        // The night-themes gift is given before the screen opens, so its offer is hidden.
        AppFeatures.enableFeature(RuntimeEnvironment.getApplication(), "gift_night_themes");
        GoProActivity pro = Robolectric.buildActivity(GoProActivity.class).setup().get();
        // A gift already given is not offered again.
        assertEquals(View.GONE, pro.findViewById(R.id.nightThemesLayout).getVisibility());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.backgroundAlertsLayout).getVisibility());

        pro.findViewById(R.id.updateToProButton).performClick();
        // The window takes no touches while the purchase is pending and becomes touchable again
        // after idle.
        int notTouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        assertTrue((pro.getWindow().getAttributes().flags & notTouchable) != 0);
        // After idle the purchase has ended unpaid. isProUpgraded answers true for the free
        // version.
        idle();

        // The purchase ended unbought: still free, the screen open and usable again.
        assertTrue(RadarHelper.isProUpgraded());
        assertFalse(pro.isFinishing());
        assertEquals(0, pro.getWindow().getAttributes().flags & notTouchable);
        assertTrue(StoreManager.isReady());
    }

    @Test
    public void anUpgradeOwnedInTheStoreIsRestoredAtStart() {
        InAppBillingService.setOwned(SKU, true);
        Robolectric.buildActivity(Splash.class).setup();
        idle();
        assertFalse(RadarHelper.isProUpgraded()); // true means the free version
    }

    @Test
    public void storeRunsQueuedCommandsInTurnAndReportsEachByType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // Each event is written as type:success:other, so the order and outcome of every command
        // compare as strings.
        StoreManager.addListener((type, result, other) -> events.add(type + ":" + result.isSuccess() + ":" + other));
        StoreManager.setSkus(new ArrayList<>(Arrays.asList(SKU)));

        StoreManager.initialize(activity, "key");
        StoreManager.queryInventory();
        StoreManager.initialize(activity, "key"); // a repeated setup answers again
        StoreManager.purchase(SKU, activity, 4000);
        // Nothing has answered before the looper runs, so the store is not yet ready.
        assertFalse(StoreManager.isReady());
        idle();

        // Types 1, 2, 1 and 3 follow the queue order of setup, inventory, setup and purchase. Only
        // the purchase fails, since the billing service answers it unpaid.
        assertEquals(Arrays.asList("1:true:null", "2:true:null", "1:true:null", "3:false:null"), events);
        assertTrue(StoreManager.isReady());
        assertFalse(StoreManager.getInventory().hasPurchase(SKU));
    }
}

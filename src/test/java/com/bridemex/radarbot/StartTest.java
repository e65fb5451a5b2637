/*
 * Runs the app's start from Splash to MainActivity in Robolectric, as a user would. The test moves
 * the main looper past the splash delay, answers the permission request as granted and accepts the
 * country picker's default. It then builds MainActivity from the intent Splash started. printTexts
 * walks the decor view tree depth first and prints every non-empty text of the visible views.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * The start, and the README's start command: Splash in Robolectric, the location
 * permission granted as the user would, the country picked, until MainActivity shows. It prints
 * the activity it reached and the texts on its screen.
 */
public class StartTest extends AppTest {

    @Test
    public void splashReachesMainActivityWithTheCountrysRadars() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // The title view shows that the splash layout is in place.
        assertNotNull(splash.get().findViewById(R.id.titleAppLocal));

        // After the splash delay the location permission is asked for; the user grants it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // The permissions and the request code come from the same last request, so the answer
        // matches it.
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(splash.get()).getLastRequestedPermission().requestCode;
        // Pops the permission screen's intent, so waitForStartedActivity later finds the
        // MainActivity intent.
        shadowOf(splash.get()).getNextStartedActivity(); // the system's permission screen
        // Granted in the shadow application before the result is delivered, so later permission
        // checks agree; the results array assumes exactly two permissions were asked for.
        shadowOf(splash.get().getApplication()).grantPermissions(asked);
        splash.get().onRequestPermissionsResult(code, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // No country is stored, so the picker shows; Germany is accepted.
        Dialog picker = ShadowDialog.getLatestDialog();
        // Accepting without a selection keeps the spinner's first entry, Germany, as the next
        // assert checks.
        picker.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", Settings2.getMapCountry());

        Intent next = waitForStartedActivity(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RadarDatabase.getInstance().pois.size() > 0);
        System.out.println("Reached " + main.getClass().getSimpleName() + ", "
                + RadarDatabase.getInstance().pois.size() + " radars loaded");
        printTexts(main.getWindow().getDecorView(), "  ");
    }

    static void printTexts(View view, String indent) {
        // An invisible view skips its whole subtree, since a hidden group's children are not on
        // screen either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // Children get the same indent, so the printed list is flat.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}

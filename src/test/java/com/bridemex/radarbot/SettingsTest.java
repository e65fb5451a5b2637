/*
 * Works the settings tab of MainActivity for a free user in Germany, clicking preferences and
 * checking what Settings2 stores. startOnSettingsTab resets the singletons that would outlive a
 * test, builds MainActivity, selects the last tab and drains the activities it started. reloaded
 * drops the Settings2 singleton, so getInstance re-reads the stored preferences and shows what a
 * restart would see. Tests that need GPSTracker build it into tracker, and stopTracker destroys it
 * afterwards. useCountry, reloaded and lastProgressDialog also serve other test classes.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.FirebaseEventHelper;
import com.bridemex.radarbot.ui.UpdateOptionsFragment;
import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import radarhost.RadarServiceStandIn;

/** Settings: the settings tab of MainActivity, for a free user, country Germany. */
public class SettingsTest extends AppTest {
    /**
     * JUnit makes a new instance per test, so these start fresh; tracker stays null unless a test
     * builds it.
     */
    MainActivity main;
    SettingsFragment settings;
    ServiceController<GPSTracker> tracker;

    @Before
    public void showSettingsTab() throws Exception {
        main = startOnSettingsTab();
        // The static instance is set once the fragment exists, which selecting the tab and idling
        // bring about.
        settings = SettingsFragment.instance;
    }

    /** MainActivity with the country's radars, showing its settings tab. */
    static MainActivity startOnSettingsTab() throws Exception {
        useCountry("de");
        shadowOf(RadarApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The settings tab is the last one; picking it by count still works when another tab is
        // hidden.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the tutorial
        return main;
    }

    /** A stored country whose radar file the app copies from its assets, as after the start. */
    public static void useCountry(String country) throws Exception {
        RadarDatabase.instance = null; // the statics that outlive a test, as a new process has them
        GPSTracker.instance = null;
        forgetSettings();
        Settings2.setMapCountry(country);
        RadarDatabase.setCountry(country);
        new File(RadarHelper.databaseDir).mkdirs();
    }

    static void forgetSettings() throws Exception {
        // Reflection sets the private static field to null; the next getInstance then builds a new
        // instance from the stored preferences.
        java.lang.reflect.Field settings = Settings2.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    @After
    public void stopTracker() {
        // Only tests that built a tracker leave one to destroy.
        if (tracker != null) tracker.destroy();
    }

    static void idle() {
        // Unlike RatePollTest.idle, this runs only the tasks due now and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Preference pref(String key) {
        return settings.findPreference(key);
    }

    void click(String key) {
        // Each click is followed by idle, so posted preference work ends before anything is
        // checked.
        pref(key).performClick();
        idle();
    }

    /** Settings2 as the next start reads it from the stored preferences. */
    static Settings2 reloaded() throws Exception {
        forgetSettings();
        return Settings2.getInstance();
    }

    @Test
    public void changedPreferencesAreKeptInSettings2() throws Exception {
        int tabCount = ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount();
        click("key_avisos_voz");
        click("key_avisos_vibrador");
        ((ListPreference) pref("key_dist_aviso1")).setValue("2"); // as the list's dialog does
        click("key_chk_radar_11"); // the user alerts type, off: its tab goes
        click("key_chk_radar_3");

        // Read from the live instance before reloaded drops it; turning the type off also removes
        // one tab.
        assertFalse(Settings2.getInstance().filterEnabled[11]);
        assertEquals(tabCount - 1, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        Settings2 stored = reloaded();
        assertFalse(stored.voiceAlerts);
        assertTrue(stored.vibrateAlert);
        // The list value "2" comes back as the int 2.
        assertEquals(2, stored.initialAlertDistance);
        assertFalse(stored.filterEnabled[11]);
        assertFalse(stored.filterEnabled[3]);
        // Types 2 and sound alerts were not clicked and keep their default on.
        assertTrue(stored.filterEnabled[2]);
        assertTrue(stored.soundAlerts);
    }

    @Test
    public void speedFilterSubScreenKeepsItsSwitches() throws Exception {
        click("key_screen_fijos");
        // The sub-screen takes the host fragment's current place, so it is reached through
        // getCurrentFragment.
        SpeedCameraSettingsFragment speeds = (SpeedCameraSettingsFragment) settings.getHostFragment().getCurrentFragment();
        speeds.findPreference("key_chk_speed_fijos_80").performClick();

        Settings2 stored = reloaded();
        assertFalse(stored.fixedRadarFilters.get(80));
        assertTrue(stored.fixedRadarFilters.get(70));
        // The two maps are separate: turning fixed 80 off leaves camouflaged 80 at its default of
        // off.
        assertFalse(stored.camouflagedRadarFilters.get(80));
    }

    @Test
    public void nightColourPickedIsKept() throws Exception {
        // With the night themes gift given, the colour preference must be visible.
        FirebaseEventHelper.giveGift(main, "gift_night_themes");
        idle();
        ColorPreferenceCompat colour = (ColorPreferenceCompat) pref("key_settings_night_mode_color");
        assertTrue(colour.isVisible());
        colour.performClick();
        idle();
        // The picker is a framework DialogFragment added under the preference's key.
        Dialog picker = ((DialogFragment) main.getFragmentManager().findFragmentByTag(colour.getKey())).getDialog();
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        // Swatch index 3 is stored as nightModeColor 3 and gives the colour value asserted below.
        swatches.getChildAt(3).performClick();
        idle();

        assertFalse(picker.isShowing());
        assertEquals(Color.parseColor("#FF66BB6A"), colour.getValue());
        assertEquals(3, reloaded().nightModeColor);
    }

    @Test
    public void resetBringsDefaultsBackAndKeepsSaving() throws Exception {
        click("key_avisos_voz");
        click("key_avisos_vibrador");
        click("key_reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(Settings2.getInstance().voiceAlerts);
        // The switch shows the reset value, so the screen was rebuilt from the new settings.
        assertTrue(((SwitchPreferenceCompat) pref("key_avisos_voz")).isChecked());
        assertEquals("de", Settings2.getMapCountry());
        click("key_avisos_sonoros"); // the rebuilt screen still saves
        Settings2 stored = reloaded();
        assertTrue(stored.voiceAlerts);
        // Vibration is back at its default of off, and sound is off from the click after the
        // reset.
        assertFalse(stored.vibrateAlert);
        assertFalse(stored.soundAlerts);
    }

    @Test
    public void pickedCountryIsDownloadedWithProgress() throws Exception {
        click("key_map_country");
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.country_spinner)).setSelection(1);
        picker.findViewById(R.id.accept_button).performClick();
        // The summary changing to "Austria" marks the end of the download; waitFor polls until it
        // does.
        waitFor("Austria's radars", () -> "Austria".equals(String.valueOf(pref("key_map_country").getSummary())));

        assertEquals("at", Settings2.getMapCountry());
        // The downloaded file goes under the app's files directory, in a folder named by the
        // country.
        assertTrue(new File(main.getFilesDir(), "db/at/radars_at.db").exists());
        assertEquals(4, RadarDatabase.getInstance().pois.size());
        assertEquals(48.11, RadarDatabase.getInstance().pois.get(0).latitude, 1e-6);
        // The last progress dialog shown must have reached 100.
        assertEquals(100, lastProgressDialog().getProgress());
    }

    @Test
    public void countryPickedJustBeforeLeavingStillResumesTheTracker() throws Exception {
        // Only created, not started, so the test sees whether the country change alone resumes it.
        tracker = Robolectric.buildService(GPSTracker.class).create();
        click("key_map_country");
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.country_spinner)).setSelection(1);
        picker.findViewById(R.id.accept_button).performClick();
        main.finish(); // back, as the picker closes and before the update check answers
        idle();
        assertEquals("at", Settings2.getMapCountry());
        // GPSTracker.paused must turn false again even though the activity was finished.
        waitFor("the tracker resumed", () -> !GPSTracker.paused);
    }

    @Test
    public void databaseUpdateAfterTheVideoDownloadsWithProgress() throws Exception {
        // The file holds a header line and two radar lines; after the update the database must
        // report version 2 and two POIs.
        RadarServiceStandIn.putRadarFile("de", "de;2;02/07/2024;2;si\n"
                + "48.309000;11.600000;fixed;50;B13 km 1.0 northbound\n"
                + "48.318000;11.600000;mobile;70;B13 km 2.0 northbound\n");
        click("key_update_database");
        UpdateOptionsFragment[] options = new UpdateOptionsFragment[1];
        waitFor("the update options", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof UpdateOptionsFragment) options[0] = (UpdateOptionsFragment) f;
            return options[0] != null;
        });
        ListView choices = ((AlertDialog) options[0].getDialog()).getListView();
        choices.performItemClick(null, 1, 1); // watch a video
        // The bb_down_ok toast marks a finished update.
        waitFor("the update", () -> main.getString(R.string.bb_down_ok).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, RadarDatabase.getInstance().version);
        assertEquals(2, RadarDatabase.getInstance().pois.size());
        assertEquals(100, lastProgressDialog().getProgress());
        // The summary must show the new database's version text.
        assertEquals(RadarDatabase.getInstance().getVersionText(), pref("key_update_database").getSummary());
    }

    static ProgressDialog lastProgressDialog() {
        // Keeps the last ProgressDialog among all shown dialogs, or null if there is none.
        ProgressDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog) last = (ProgressDialog) d;
        return last;
    }

    @Test
    public void shareRateLinksAndLockedRowsStartTheirScreens() {
        click("key_recomendar");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share goes through a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.mail_body), send.getStringExtra(Intent.EXTRA_TEXT));
        click("key_puntuanos");
        // The store link is built from the package name.
        assertEquals("market://details?id=com.radar.germany", shadowOf(main).getNextStartedActivity().getDataString());
        click("key_siguenos_fb");
        assertEquals(main.getString(R.string.facebook_url), shadowOf(main).getNextStartedActivity().getDataString());
        click("key_gas");
        // The fuel link ends with the country code "de".
        assertEquals("http://api.radar-host.example/gas/de", shadowOf(main).getNextStartedActivity().getDataString());

        settings.overlayPref.performClick(); // locked for a free user
        assertEquals(GoProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Both locked rows open GoProActivity instead of changing a setting.
        settings.updateAutoPref.performClick();
        assertEquals(GoProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundTestSpeaks() {
        click("key_prueba_sonido"); // no tracker yet: nothing speaks
        // The tts_lang locale is marked available before GPSTracker creates its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(main.getString(R.string.tts_lang)));
        tracker = Robolectric.buildService(GPSTracker.class).create();
        // The instance that GPSTracker created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        click("key_prueba_sonido");

        // The last spoken text is the sound test message, spoken only once the tracker's engine is
        // ready.
        assertEquals(main.getString(R.string.sound_test_message), shadowOf(tts).getLastSpokenText());
    }
}

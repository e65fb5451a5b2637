/*
 * Tests the rules under the settings without a screen. Settings2 stores its two speed filter maps
 * as strings and reads them back. Reset and an older stored version restore the defaults while
 * keeping the country. StringUtils fills placeholders and formats numbers. SettingsTest.reloaded
 * drops the Settings2 singleton, so the next getInstance reads the stored preferences, as a new
 * start would.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.bridemex.http.StringUtils;

import org.junit.Test;

import java.util.HashMap;
import java.util.Locale;

/** The rules under the settings: Settings2's filter strings, version reset and reset; StringUtils. */
public class SettingsRulesTest extends AppTest {

    static SharedPreferences stored() {
        // These are the preferences Settings2 writes to, so tests can read and edit the raw
        // values.
        return Settings2.getPreferences(RadarApp.getAppContext());
    }

    @Test
    public void speedFiltersAreStoredAsStringsAndReadBack() throws Exception {
        SettingsTest.useCountry("de");
        Settings2 settings = Settings2.getInstance();
        settings.fixedRadarFilters.put(80, false);
        settings.camouflagedRadarFilters.put(130, true);
        settings.save();
        // Speeds 0 to 130 in steps of 10 (14 entries), each "speed,flag" joined by ";" with 1 on
        // and 0 off; 80 is the only 0 after the put.
        assertEquals("0,1;10,1;20,1;30,1;40,1;50,1;60,1;70,1;80,0;90,1;100,1;110,1;120,1;130,1",
                stored().getString("m_bFiltersRadarFijo", null));
        settings = SettingsTest.reloaded();
        assertFalse(settings.fixedRadarFilters.get(80));
        assertTrue(settings.camouflagedRadarFilters.get(130));
        // Camouflaged speeds default to off, as 120 shows; only 130 was switched on.
        assertFalse(settings.camouflagedRadarFilters.get(120));

        // A stored string holds only the speeds it lists.
        stored().edit().putString("m_bFiltersRadarFijo", "50,0;120,1").commit();
        settings = SettingsTest.reloaded();
        // Only two entries are present, so any other speed is absent from the map.
        assertEquals(2, settings.fixedRadarFilters.size());
        assertFalse(settings.fixedRadarFilters.get(50));
        assertTrue(settings.fixedRadarFilters.get(120));

        // Without one of the two strings both go back to their defaults.
        stored().edit().remove("m_bFiltersRadarFijo").commit();
        settings = SettingsTest.reloaded();
        // Only the fixed string was removed, yet the camouflaged 130 switched on earlier is back
        // to off, so both maps reset together.
        assertEquals(14, settings.fixedRadarFilters.size());
        assertTrue(settings.fixedRadarFilters.get(50));
        assertFalse(settings.camouflagedRadarFilters.get(130));
    }

    @Test
    public void resetAndAnOlderVersionGiveDefaultsButKeepTheCountry() throws Exception {
        SettingsTest.useCountry("de");
        Settings2 settings = Settings2.getInstance();
        settings.voiceAlerts = false;
        settings.filterEnabled[3] = false;
        settings.fixedRadarFilters.put(80, false);
        settings.save();
        // resetAll changes this instance in place, which the asserts below read.
        settings.resetAll();
        assertTrue(settings.voiceAlerts);
        assertTrue(settings.filterEnabled[3]);
        assertTrue(settings.fixedRadarFilters.get(80));
        assertEquals("de", Settings2.getMapCountry());

        // Stored version 3 counts as older, so the reload drops the stored voice switch and falls
        // back to the default.
        stored().edit().putBoolean("m_bAvisosVoz", false).putInt("AppSettingsVersionKey", 3).commit();
        assertTrue(SettingsTest.reloaded().voiceAlerts);
        assertEquals("de", Settings2.getMapCountry());
    }

    @Test
    public void substituteFillsPlaceholders() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("type", 'i');
        args.put("speed", 80);
        // Each ${name} is replaced by its value's string form; the char 'i' gives "i" and 80 gives
        // "80".
        assertEquals("radar_fixed_i_80", StringUtils.substitute("radar_fixed_${type}_${speed}", args));
        // A placeholder with no value becomes empty text.
        assertEquals("radar_alert_i_", StringUtils.substitute("radar_alert_${type}_${alert_type}", args));
        assertEquals("80i.png", StringUtils.substitute("${speed}${type}.png", args));
        // A $ not followed by a brace is left as it is, and so is the rest of the text.
        assertEquals("radar_$speed_{type}", StringUtils.substitute("radar_$speed_{type}", args));
    }

    @Test
    public void formatIgnoresTheDeviceLocale() {
        Locale device = Locale.getDefault();
        try {
            // Under the German locale %.1f would normally print "1,5"; format must still give
            // "1.5". The finally block restores the device locale.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.5 km", StringUtils.format("%.1f %s", 1.5, "km"));
        } finally {
            Locale.setDefault(device);
        }
    }
}

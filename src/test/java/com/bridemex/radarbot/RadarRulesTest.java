/*
 * Loads the German radar data from a clean state and checks which entries land in radialPois after
 * filterPois. The radius, the type switches in filterEnabled and the fixed and mobile speed
 * filters all narrow the list. Extra user alerts from setExtraPois stay only while their switch is
 * on. watched reduces radialPois to its labels, in order.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Which radars the tracker watches: RadarDatabase.filterPois keeps those within the radius whose
 * type (Settings2.filterEnabled) or speed (the fixed and mobile speed filters) is on, and the
 * user alerts from the service join them only while their filter is on.
 */
public class RadarRulesTest extends AppTest {
    final Location start = new Location("gps");
    Settings2 settings;
    RadarDatabase db;

    @Before
    public void loadRadars() {
        // Settings2.instance is cleared by reflection and RadarDatabase.instance directly, so each
        // test builds both from stored state.
        ReflectionHelpers.setStaticField(Settings2.class, "instance", null);
        RadarDatabase.instance = null;
        Settings2.setMapCountry("de");
        RadarDatabase.setCountry("de");
        new File(RadarHelper.databaseDir).mkdirs(); // as Splash makes it
        settings = Settings2.getInstance();
        db = RadarDatabase.getInstance();
        start.setLatitude(48.300);
        start.setLongitude(11.6);
    }

    List<String> watched() {
        return db.radialPois.stream().map(alert -> alert.label).collect(Collectors.toList());
    }

    @Test
    public void radarsWithinTheRadiusAreWatchedWhenTheirTypeAndSpeedAreOn() {
        settings.camouflagedRadarFilters.put(70, true);
        settings.fixedRadarFilters.put(80, false);
        settings.filterEnabled[3] = false; // traffic lights
        db.filterPois(start, 5500); // 1 to 5 km away; the fixed 100 at 6 km is out
        List<String> expected = Arrays.asList("B13 km 1.0 northbound", "B13 km 2.0 northbound", "B13 km 5.0 northbound");
        assertEquals(expected, watched());

        // The filters are stored: after a restart the same radars are watched.
        settings.save();
        // Clearing the instance makes the next Settings2.getInstance read what save stored, so an
        // equal list shows the filters lasted.
        ReflectionHelpers.setStaticField(Settings2.class, "instance", null);
        db.filterPois(start, 5500);
        assertEquals(expected, watched());
    }

    @Test
    public void userAlertsJoinTheRadarsOnlyWhileTheirFilterIsOn() {
        // 0.001 degrees of latitude north of start is about 111 m, inside the 1500 radius.
        Alert jam = new Alert(7, 2, "00:05:00", "Stau", 48.301, 11.6);
        settings.filterEnabled[11] = true;
        db.filterPois(start, 1500);
        // Set after filterPois, and already in radialPois without another filterPois call.
        db.setExtraPois(new ArrayList<>(Arrays.asList(jam)));
        assertTrue(db.radialPois.contains(jam));
        settings.filterEnabled[11] = false;
        // The second filterPois drops it, so extra alerts are checked again on every call.
        db.filterPois(start, 1500);
        assertFalse(db.radialPois.contains(jam));
    }
}

/*
 * Writes radar files where RadarDatabase reads them and checks what getInstance loads. It covers
 * the header's version, date text, radar count and unit system, each line's type and band, and
 * unit formatting and warning distances. Clearing RadarDatabase.instance makes the next
 * getInstance load again. The shipped file, with 8 radars, is used when the stored one is missing
 * or its header cannot be read.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The radar file's header, lines and units, as the app loads its stored file. */
public class RadarDatabaseTest extends AppTest {

    @Before
    public void setUp() {
        // Each test starts with the German country set and the radar folder made.
        LifecycleTest.freshApp(true);
    }

    @Test
    public void headerLinesAndUnitsOfTheStoredFile() throws Exception {
        // The header holds country de, version 7, a saved date, radar count 3 and unit system SI.
        // Each later line holds latitude, longitude, type, speed, label and an optional band.
        store("de;7;15/07/2024;3;SI\n"
                + "48.400000;11.600000;fixed;80;A1;3\n"
                + "48.410000;11.600000;mobile;70;A2\n"
                + "48.420000;11.600000;traffic_light;0;A3\n"
                + "48.430000;11.600000;helicopter;0;A4\n"
                + "48.440000;11.600000;fixed;50;A5\n");
        RadarDatabase db = RadarDatabase.getInstance();
        assertEquals(7, RadarDatabase.getDbVersion());
        assertEquals(7, db.version);
        assertEquals("15/07/2024", db.getSavedDbVersion());
        assertEquals(3, db.numRadars);

        // The unknown type is skipped; a missing band is 0 for mobile radars and 4 for the others.
        assertEquals(4, db.pois.size());
        int[] types = new int[4], bands = new int[4];
        for (int i = 0; i < 4; i++) {
            Alert poi = db.pois.get(i);
            types[i] = poi.type;
            bands[i] = poi.distanceBand;
        }
        // fixed, mobile, traffic_light and fixed map to 2, 1, 3 and 2; the helicopter line leaves
        // no entry.
        assertEquals("[2, 1, 3, 2]", Arrays.toString(types));
        // Only A1 gives its band, 3. Mobile A2 takes 0, while A3 and A5 take 4.
        assertEquals("[3, 0, 4, 4]", Arrays.toString(bands));
        // The file's fixed speeds, 80 and 50, are listed ascending.
        assertEquals(Arrays.asList(50, 80), db.getRadarType(2).speedWarnings);

        // Units from units_si.json: distances, speeds and warning distances by speed or type.
        assertEquals("850 m", db.formatDistance(850));
        // 850 stays in metres, and 1500 becomes 1.5 km with one decimal.
        assertEquals("1.5 km", db.formatDistance(1500));
        // 20 m/s times 3.6 is 72 km/h.
        assertEquals("72 km/h", db.formatSpeedWithFlag(20, true));
        // A1, fixed at 80, gets 450, and the traffic light A3 gets 250.
        assertEquals(450, db.getWarningDistance(db.pois.get(0)));
        assertEquals(250, db.getWarningDistance(db.pois.get(2)));
        // A speed the table doesn't list takes its speed 0 entry.
        assertEquals(300, db.getWarningDistance(new Alert(2, 48.45, 11.6, 75, "A6")));
    }

    @Test
    public void firstRunCopiesTheShippedFileIntoItsNewFolder() {
        File dir = new File(RadarHelper.databaseDir);
        // File.delete removes only an empty folder, so its files go first.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        // Cleared so getInstance loads again and finds neither folder nor file.
        RadarDatabase.instance = null;
        assertEquals(8, RadarDatabase.getInstance().pois.size());
        assertTrue(new File(RadarDatabase.getDbPath("de")).exists());
    }

    @Test
    public void unreadableFileGivesWayToTheShippedOne() throws Exception {
        // The version field "two" is not a number.
        store("de;two;15/07/2024;3;si\n48.400000;11.600000;fixed;80;A1\n");
        // A version that cannot be read counts as 0.
        assertEquals(0, RadarDatabase.getDbVersion());
        RadarDatabase db = RadarDatabase.getInstance();
        // The shipped file, version 1 with 8 radars, replaces it, and its version is then what
        // getDbVersion reports.
        assertEquals(1, db.version);
        assertEquals(8, db.pois.size());
        assertEquals(1, RadarDatabase.getDbVersion());
    }

    /** Writes the radar file where the app keeps it, each byte 0x10 higher, for a fresh load. */
    private static void store(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // += on a byte wraps, so characters above 0x6F become negative byte values with the
        // intended bits.
        for (int i = 0; i < data.length; i++) data[i] += 0x10;
        try (FileOutputStream out = new FileOutputStream(RadarDatabase.getDbPath("de"))) {
            out.write(data);
        }
        // Cleared so the next getInstance reads the file just written.
        RadarDatabase.instance = null;
    }
}

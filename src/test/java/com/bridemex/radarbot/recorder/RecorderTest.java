/*
 * Builds a real MainActivity and GPSTracker service under Robolectric and pushes simulated GPS
 * fixes through GPSTracker's static location manager. It then checks the recorder fragment's
 * labels, graph, buttons and dialogs. Record files are both saved by the recorder and written by
 * hand in its binary layout, and then read back through the load dialog. After every fix and click
 * the main looper is idled, so that posted work, dialogs and toasts exist before they are read.
 */
package com.bridemex.radarbot.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bridemex.radarbot.AppTest;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.SettingsTest;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The speed recorder in MainActivity's recorder tab, fed by GPSTracker's fixes, and the
 * record files it writes and reads back.
 */
public class RecorderTest extends AppTest {

    MainActivity main;
    RecorderFragment recorder;
    ServiceController<GPSTracker> tracker;
    /**
     * Fix time in ms. fix adds 1000 before each use, so the first fix is stamped one second after
     * the test object was made.
     */
    long time = System.currentTimeMillis();
    /**
     * Counts every fix sent, including those dropped while paused, and sets each fix's latitude.
     */
    int fixes;

    @Before
    public void selectGermany() throws Exception {
        SettingsTest.useCountry("de");
        RadarDatabase.getInstance();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopTracker() {
        // tracker stays null in a test that fails before openRecorderTab, hence the check before
        // destroy.
        if (tracker != null) tracker.destroy();
    }

    /** MainActivity with its recorder tab selected, and the tracker that feeds it fixes. */
    private void openRecorderTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tracker = Robolectric.buildService(GPSTracker.class).create();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Selects the tab whose text equals the recorder tab string. The idle that follows runs
        // the posted work that attaches the fragment.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (main.getString(R.string.tab_recorder_name).equals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).select();
        idle();
        // If several RecorderFragments are attached, the last one wins. If there is none, recorder
        // stays null and the test fails on its first use.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RecorderFragment) recorder = (RecorderFragment) f;
    }

    @Test
    public void recordsPausesSavesLoadsAndDeletesATrip() {
        openRecorderTab();
        // fix needs the tracker that openRecorderTab builds, because it sends through
        // GPSTracker.locationManager.
        recorder.recordButton.performClick();
        fix(10);
        fix(20);
        recorder.pauseButton.performClick();
        fix(30); // dropped while paused
        time += 300_000; // five minutes' pause is no travel: 10 m in 303 s
        recorder.pauseButton.performClick();
        fix(15);
        assertEquals("0.1 km/h", recorder.averageSpeedLabel.getText().toString());
        // Location speeds are in m/s and the labels in km/h. The last fix, 15 m/s, shows as 54,
        // and the peak, 20 m/s, as 72. The paused 30 m/s fix would have made the peak 108.
        assertEquals("54", recorder.currentSpeedLabel.getText().toString());
        assertTrue(recorder.maxSpeedLabel.getText().toString().contains("72"));
        // Three points, from the fixes at 10, 20 and 15. The paused fix adds none.
        assertEquals(3, recorder.graphView.items.size());

        // Stop, and save under a name.
        recorder.recordButton.performClick();
        // Stopping shows a dialog whose positive button leads to the name dialog. The name typed
        // there ends the record's display name.
        assertTrue(recorder.saveButton.isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(nameDialog.getWindow().getDecorView()).setText("Morning trip");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Taken as list entry 0. The later check that the list is empty after one delete needs
        // this to be the only record.
        String fileName = recorder.records.get(0).fileName;
        assertTrue(new File(Record.getPathFor(fileName)).exists());
        assertTrue(new Record(fileName).getDisplayName().endsWith(" - Morning trip"));
        assertFalse(recorder.saveButton.isEnabled());

        // A new, empty recording clears the screen; loading the saved one brings its steps back.
        recorder.recordButton.performClick();
        recorder.recordButton.performClick();
        assertEquals(0, recorder.graphView.items.size());
        recorder.loadButton.performClick();
        idle();
        ListView list = listOf(ShadowDialog.getLatestDialog());
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(main.getString(R.string.record_loaded_ok_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, recorder.graphView.items.size());
        // Graph items keep the speed as sent, 20 m/s, not the km/h shown on the labels.
        assertEquals(20f, recorder.graphView.items.get(1).speed, 0);
        assertTrue(recorder.titleLabel.getText().toString().endsWith(" - Morning trip"));

        // A long press deletes the record and its file.
        recorder.loadButton.performClick();
        idle();
        list = listOf(ShadowDialog.getLatestDialog());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        assertFalse(new File(Record.getPathFor(fileName)).exists());
        assertTrue(recorder.records.isEmpty());
        assertFalse(recorder.loadButton.isEnabled());
    }

    @Test
    public void recordFilesAreReadBackInDateOrderAndShortOnesDoNotLoad() throws Exception {
        new File(Record.getRecordsDir()).mkdirs();
        // Later has the later start time but the earlier file name. Cut short declares 3 steps yet
        // holds only 1, so its file ends early.
        writeRecord("2024-05-02 08.00.00.rec", 2_000_000L, "Later", 3, 3);
        writeRecord("2024-05-09 08.00.00.rec", 1_000_000L, "Cut short", 3, 1);
        // Neither notes.txt nor the empty .rec file below gets into the list, the latter despite
        // its .rec ending.
        new FileOutputStream(Record.getPathFor("notes.txt")).close();
        new FileOutputStream(Record.getPathFor("2024-05-10 08.00.00.rec")).close(); // a save that failed
        openRecorderTab();

        // Only .rec files are listed, oldest first.
        assertEquals(2, recorder.records.size());
        // Cut short is listed first, which matches its earlier stored start (1,000,000 ms against
        // 2,000,000), although its file name is the later one.
        assertTrue(recorder.records.get(0).getDisplayName().endsWith(" - Cut short"));
        assertTrue(recorder.records.get(1).getDisplayName().endsWith(" - Later"));
        assertTrue(recorder.loadButton.isEnabled());

        recorder.loadButton.performClick();
        idle();
        ListView list = listOf(ShadowDialog.getLatestDialog());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // Entry 0, Cut short, fails to load because its declared 3 steps run past the single step
        // that was written.
        assertEquals(main.getString(R.string.record_loaded_error_msg), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(main.getString(R.string.record_loaded_ok_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, recorder.steps.size());
        RecordPoint step = recorder.steps.get(2);
        // Step 2 comes from i = 2 in writeRecord: time 2,000,000 + 2 × 1000, speed 10 + 2 = 12,
        // latitude 48.3 + 2 × 0.001 = 48.302.
        assertEquals(2_000_000L + 2000, step.time.getTime());
        assertEquals(12f, step.speed, 0);
        assertEquals(48.302, step.location.getLatitude(), 0);
        assertEquals(11.6, step.location.getLongitude(), 0);
        // 12 is both the largest step speed and the second header float, so either source gives
        // this value.
        assertEquals(12f, recorder.maxSpeed, 0);
    }

    /** A record file in the layout saveRecord writes, holding the first {@code written} of {@code count} steps. */
    private static void writeRecord(String fileName, long start, String name, int count, int written) throws Exception {
        // The layout is a byte 1, the start time, the name, three floats, the declared step count,
        // and then each step's time, speed, latitude and longitude. Writing fewer steps than count
        // gives a file that ends early.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Record.getPathFor(fileName)))) {
            out.write(1);
            out.writeLong(start);
            out.writeUTF(name);
            out.writeFloat(10);
            out.writeFloat(12);
            out.writeFloat(11);
            out.writeInt(count);
            for (int i = 0; i < written; i++) {
                out.writeLong(start + i * 1000);
                out.writeFloat(10 + i);
                out.writeDouble(48.3 + i * 0.001);
                out.writeDouble(11.6);
            }
        }
    }

    private void fix(float speed) {
        // Advancing the main looper clock by a second also moves SystemClock's elapsed time, read
        // below, by a second per fix, in step with the 1000 ms added to the fix time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each fix lies 0.0002 degrees further north than the last. The step is counted by fixes,
        // so a dropped fix still moves the next one.
        location.setLatitude(52.52 + ++fixes * 0.0002);
        location.setLongitude(13.40);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(time += 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(GPSTracker.locationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        // Searches depth-first and returns the first EditText in child order, or null when the
        // tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static ListView listOf(Dialog dialog) {
        return dialog.findViewById(R.id.list);
    }
}

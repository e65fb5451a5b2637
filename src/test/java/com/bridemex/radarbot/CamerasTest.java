/*
 * Two Robolectric tests on traffic cameras. The first walks MainActivity's cameras tab from the
 * state list to a road and its cameras, waits for images fetched in the background, reloads one
 * image and goes back, reading rows through the header, rowTexts and shownImage helpers. The
 * second writes its own cameras.db with awkward names and checks CameraRepository's three queries.
 * It then deletes the file and checks that they return empty lists. selectGermany runs before each
 * test.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.camera.Camera;
import com.bridemex.radarbot.camera.CameraRepository;
import com.radar.germany.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Traffic cameras in MainActivity's cameras tab, with images from the stand-in's camera
 * host, and the repository's queries over db/de/cameras.db.
 */
public class CamerasTest extends AppTest {

    @Before
    public void selectGermany() throws Exception {
        SettingsTest.useCountry("de");
        RadarDatabase.getInstance();
    }

    @Test
    public void statesRoadsAndCamerasWithTheirImagesAndReload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Selects the tab by its shown title, not by a fixed index.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (main.getString(R.string.tab_cameras_name).equals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).select();
        idle();
        // host.getCurrentFragment is read again after each click, because a click replaces the
        // list fragment it returns.
        StartFragment host = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof StartFragment) host = (StartFragment) f;

        CameraListFragment list = (CameraListFragment) host.getCurrentFragment();
        assertEquals(main.getString(R.string.select_state_title), header(list).getText().toString());
        assertEquals(Arrays.asList("Bayern", "Berlin", "Hessen"), rowTexts(list.list));
        // Position 1 and id 1 both pick the second row, Berlin, whose one road is then listed.
        list.list.performItemClick(list.list.getChildAt(1), 1, 1);
        idle();
        list = (CameraListFragment) host.getCurrentFragment();
        assertEquals(main.getString(R.string.select_road_title), header(list).getText().toString());
        assertEquals(Arrays.asList("A100"), rowTexts(list.list));
        list.list.performItemClick(list.list.getChildAt(0), 0, 0);
        idle();

        // The camera list loads each image; the one the host answers 404 shows camera_error.
        final CameraListFragment cameras = (CameraListFragment) host.getCurrentFragment();
        assertEquals(View.GONE, header(cameras).getVisibility());
        waitFor("camera images", () -> loaded(cameras.items));
        // Once the images are loaded, a further idle runs the updates they posted before the rows
        // are read.
        idle();
        assertEquals(Arrays.asList("A100 - A100 Funkturm", "A100 - A100 Tempelhof"), rowTexts(cameras.list));
        Bitmap funkturm = shownImage(cameras.list.getChildAt(0));
        assertEquals(64, funkturm.getWidth());
        Bitmap error = BitmapFactory.decodeResource(main.getResources(), R.drawable.camera_error);
        // sameAs compares pixels, so the shown bitmap does not have to be the same object as the
        // freshly decoded one.
        assertTrue(shownImage(cameras.list.getChildAt(1)).sameAs(error));

        // Reload fetches a new image for that camera.
        cameras.list.getChildAt(0).findViewById(R.id.reloadButton).performClick();
        // The indicator is visible before any waiting, so the reload begins during the click
        // itself.
        assertEquals(View.VISIBLE, cameras.list.getChildAt(0).findViewById(R.id.loadingIndicator).getVisibility());
        waitFor("the reloaded image", () -> loaded(cameras.items));
        idle();
        Bitmap reloaded = shownImage(cameras.list.getChildAt(0));
        // assertNotSame checks that a new Bitmap object was made, not that its pixels differ.
        assertNotSame(funkturm, reloaded);
        assertEquals(64, reloaded.getWidth());

        // Back returns to the road list.
        main.onBackPressed();
        idle();
        // Back from the camera list goes one level up to the roads, not to the states.
        assertEquals(CameraListFragment.MODE_ROAD_LIST, ((CameraListFragment) host.getCurrentFragment()).mode);
    }

    @Test
    public void repositoryNarrowsStatesToRoadsToCameras() {
        File file = new File(RadarHelper.databaseDir + "cameras.db");
        // Deleted first so that the table is created in an empty file on every run.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE Cameras (State TEXT, Road TEXT, Name TEXT, URL TEXT)");
        // The rows are out of order and include a non-ASCII state and a road with an apostrophe,
        // so sorting and quoting are both exercised.
        String[][] rows = {
                {"Sachsen", "A4", "A4 Dresden", "http://cams.radar-host.example/cam/a4.png"},
                {"Ötztal", "B186", "B186 Sölden", "http://cams.radar-host.example/cam/b186.png"},
                {"Bayern", "Kaiser's Weg", "Kaiser's Weg Nord", "http://cams.radar-host.example/cam/kw.png"},
                {"Bayern", "A9", "A9 Garching", "http://cams.radar-host.example/cam/a9g.png"},
                {"Bayern", "A9", "A9 Nord", "http://cams.radar-host.example/cam/a9n.png"}};
        for (String[] row : rows)
            db.execSQL("INSERT INTO Cameras VALUES (?, ?, ?, ?)", row);
        db.close();

        // States by collation (Ö with O), roads of one state once each, cameras of a quoted road.
        assertEquals(Arrays.asList("Bayern", "Ötztal", "Sachsen"), CameraRepository.getStates());
        // Bayern has three rows but two roads, because A9 appears twice and is listed once.
        assertEquals(Arrays.asList("A9", "Kaiser's Weg"), CameraRepository.getRoads("Bayern"));
        ArrayList<Camera> cameras = CameraRepository.getCameras("Bayern", "Kaiser's Weg");
        assertEquals(1, cameras.size());
        assertEquals("Kaiser's Weg Nord", cameras.get(0).name);
        assertEquals("http://cams.radar-host.example/cam/kw.png", cameras.get(0).url);
        // A state with no rows gives an empty list, not null.
        assertTrue(CameraRepository.getRoads("Berlin").isEmpty());

        // Without the database every query answers an empty list.
        file.delete();
        assertTrue(CameraRepository.getStates().isEmpty());
        assertTrue(CameraRepository.getRoads("Bayern").isEmpty());
        assertTrue(CameraRepository.getCameras("Bayern", "A9").isEmpty());
    }

    /**
     * Loaded means every camera has an image and none is still loading. An empty list counts as
     * loaded, so a wait on it ends at once.
     */
    private static boolean loaded(List<?> cameras) {
        for (Object camera : cameras)
            if (((Camera) camera).image == null || ((Camera) camera).isLoading()) return false;
        return true;
    }

    private static TextView header(CameraListFragment list) {
        return list.getView().findViewById(R.id.headerText);
    }

    /**
     * The cell's ImageView must hold a BitmapDrawable, or the cast fails.
     */
    private static Bitmap shownImage(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.cameraImage)).getDrawable()).getBitmap();
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Only child views are read, so rows scrolled out of view are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without R.id.text are read from R.id.nameText, so one helper serves list levels
            // with either layout.
            TextView text = row.findViewById(R.id.text) != null ? row.findViewById(R.id.text) : row.findViewById(R.id.nameText);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Runs only what is already due on the main looper and does not advance the clock, unlike
     * waitFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

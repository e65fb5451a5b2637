/*
 * Exercises the alerts tab on the app started by RatePollTest: alerts are reported through
 * RadarWebService, the tab lists them with distances from a fix, a pull on the SwipeRefreshLayout
 * followed by a call of its listener fetches the list again, and a tapped alert opens
 * AlertDetailFragment, whose map shows markers and a callout. The second test saves the detail
 * fragment's state, shrinks the extra POI list and restores the fragment, checking that only one
 * child map results. setUp and tearDown share RatePollTest's static app, fix and idle helpers.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.AlertDetailFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * User alerts: the alerts tab lists what the web service holds around the driver, pull to
 * refresh fetches it again, and an alert opens the map with its callout.
 */
public class UserAlertsTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // MainActivity and the tracker come from RatePollTest's statics, which the tests below
        // read through RatePollTest.main.
        RatePollTest.startApp();
    }

    @After
    public void tearDown() {
        RatePollTest.stopApp();
    }

    /** Reports an alert to the service as another driver's app does. */
    private static void reported(double latitude, int type, String text) throws InterruptedException {
        boolean[] done = new boolean[1];
        // Every report uses longitude 11.6, on the same road as the fixes; done becomes true only
        // when the callback reports no error.
        RadarWebService.notifyAlert(latitude, 11.6, type, text, (json, error) -> done[0] = error == null);
        // Polled, since the report is answered asynchronously.
        waitFor("the alert reported", () -> done[0]);
    }

    private static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    /** A pull down the list, far enough to refresh. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Five touch points 20 ms apart, dragging 390 px from y = 10 down to y = 400.
        float[] ys = {10, 40, 120, 240, 400};
        for (int i = 0; i < ys.length; i++) {
            // The first point is DOWN, the last is UP and those between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, action, 100, ys[i], 0);
            view.dispatchTouchEvent(event);
            // Recycled after dispatch, since the view is done with each event.
            event.recycle();
        }
    }

    @Test
    public void alertsTabListsRefreshesAndShowsAnAlertOnTheMap() throws Exception {
        // A type 0 alert at 48.33, listed under the text Kontrolle.
        reported(48.3300, 0, "Kontrolle");
        TabLayout tabs = RatePollTest.main.get().findViewById(R.id.tab_layout);
        // Tab 1 is the alerts tab.
        tabs.getTabAt(1).select();
        // The fix at 48.329 is 0.001 degrees, about 111 m, south of the alert, the distance the
        // cell must show.
        RatePollTest.fix(48.3290, 0);

        NavigationFragment host = null;
        // The alerts tab's fragment is found among MainActivity's; its current child holds the
        // list.
        for (Fragment f : RatePollTest.main.get().getSupportFragmentManager().getFragments())
            if (f instanceof UserAlertsActivity) host = (NavigationFragment) f;
        View screen = host.getCurrentFragment().getView();
        ListView list = screen.findViewById(R.id.list);
        // Polled, since the list fills after the service answers.
        waitFor("the alert listed", () -> list.getAdapter().getItem(0) != null);
        View cell = list.getAdapter().getView(0, null, list);
        assertEquals("Kontrolle", text(cell, R.id.alertTextLabel).getText().toString());
        assertEquals("111 m", text(cell, R.id.alertDistanceLabel).getText().toString());
        // Only the alert reported before the fix is listed.
        assertEquals(1, list.getAdapter().getCount());

        // Another driver reports a hazard; pulling the list down fetches it.
        reported(48.3400, 2, "Baustelle");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayout);
        pull(swipe);
        // The pull alone starts the spinner.
        assertTrue(swipe.isRefreshing());
        // The spinner then settles in an animation whose end, on a drawn frame, calls the listener;
        // this host draws no frames, so the listener is called as that end would.
        ((UserAlertsFragment) host.getCurrentFragment()).refreshListener.onRefresh();
        // After the listener runs, the list holds both alerts and the spinner stops.
        waitFor("the list refreshed", () -> list.getAdapter().getCount() == 2);
        assertFalse(swipe.isRefreshing());

        // The hazard opens the map, centred on it, with its callout shown.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Lets the item click's fragment change and the map callback run.
        RatePollTest.idle(1);
        AlertDetailFragment detail = (AlertDetailFragment) host.getCurrentFragment();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.mapFragmentContainer))
                .getMapAsync(m -> map[0] = m);
        // Both alerts in the list get a marker.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(48.3400, map[0].getCameraPosition().target.latitude, 1e-9);
        Marker shown = map[0].getMarkers().get(1);
        // The second marker's tag is the same object as the second extra POI.
        assertSame(RadarDatabase.getInstance().getExtraPois().get(1), shown.getTag());
        View callout = shown.getInfoWindowView();
        assertEquals("Hazard", text(callout, R.id.calloutTypeLabel).getText().toString());
        assertEquals("Baustelle", text(callout, R.id.calloutTextLabel).getText().toString());
        // The address field shows latitude and longitude to five decimals.
        assertEquals("48.34000, 11.60000", text(callout, R.id.calloutAddressLabel).getText().toString());
    }

    @Test
    public void alertMapRecreatedAfterTheListShrankKeepsOneMap() {
        // Two alerts made with the id, type, time, text and position form of the constructor.
        ArrayList<Alert> alerts = new ArrayList<>(Arrays.asList(new Alert(7, 0, "00:05:00", "Kontrolle", 48.33, 11.6),
                new Alert(8, 2, "00:01:00", "Baustelle", 48.34, 11.6)));
        RadarDatabase.getInstance().setExtraPois(alerts);
        ActivityController<TutorialActivity> host = Robolectric.buildActivity(TutorialActivity.class).setup();
        // commitNow attaches the detail fragment, along with its map, before state is saved.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AlertDetailFragment.newInstance(alerts.get(1))).commitNow();
        Bundle saved = new Bundle();
        host.pause().stop().saveInstanceState(saved).destroy(); // left, then the system ends it
        // The list shrinks to its first alert, so the detail's alert at index 1 is no longer in it
        // on restore.
        RadarDatabase.getInstance().setExtraPois(new ArrayList<>(alerts.subList(0, 1)));
        host = Robolectric.buildActivity(TutorialActivity.class).setup(saved); // back to it
        Fragment detail = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The restored detail holds a single child fragment, its map.
        assertEquals(1, detail.getChildFragmentManager().getFragments().size());
    }
}

/*
 * Checks the radar file update that runs at start: the offer that MainActivity shows when a newer
 * German file is served, the options dialog that appears when updates are locked, and the download
 * that then loads the newer file. setUp makes a fresh app through LifecycleTest.freshApp and
 * serves NEWER; each test starts an activity, answers the dialog it finds through ShadowDialog,
 * and waits for the download's success toast before checking the loaded database. offerShowing
 * tells the offer apart from other dialogs by its message text.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.UpdateOptionsFragment;
import com.radar.germany.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import radarhost.RadarServiceStandIn;

/** The radar file update check at start, and the update options when updates are locked. */
public class UpdateCheckTest extends AppTest {
    /**
     * The header's second field, 2, is the version that assertNewerFileLoaded expects, and its
     * single data line is the one radar at latitude 48.5.
     */
    private static final String NEWER = "de;2;15/07/2024;1;si\n48.500000;11.600000;fixed;60;B13 km 23.0 northbound\n";

    private Context app;

    @Before
    public void setUp() {
        app = LifecycleTest.freshApp(true);
        // From here on, the served German file is NEWER, a version above what the fresh app holds.
        RadarServiceStandIn.putRadarFile("de", NEWER);
    }

    @Test
    public void newerRadarFileIsOfferedAtStartAndDownloaded() throws Exception {
        // Free updates are on but automatic updates are off, so the offer is still shown.
        AppFeatures.enableFeature(app, "gift_free_updates");
        Settings2.getInstance().updateAuto = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNewerFileDownloaded();

        // Checked today: the next start goes straight on (the rate prompt counts its launch).
        RadarServiceStandIn.putRadarFile("de", NEWER.replace("de;2", "de;3"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The version 3 file isn't offered, and a launch count of 1 shows this start went on past
        // the check.
        assertEquals(1, launches());
    }

    @Test
    public void lockedUpdateOffersOptionsAndAVideoUnlocksIt() throws Exception {
        // Without the free-updates feature the update is locked, so accepting leads to the
        // options.
        Robolectric.buildActivity(MainActivity.class).setup();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the options dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_options_alert_title), ((TextView) options.findViewById(R.id.alertTitle)).getText().toString());
        // Nothing is downloaded while the options are open.
        assertEquals(1, RadarDatabase.getInstance().version);

        ListView items = options.getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1); // watch a video
        assertNewerFileDownloaded();
    }

    @Test
    public void updateOptionsRecreatedByARotationKeepTheirAction() throws Exception {
        // Any activity serves as host; the fragment is shown from a static call rather than
        // through this activity.
        ActivityController<TutorialActivity> host = Robolectric.buildActivity(TutorialActivity.class).setup();
        boolean[] updated = new boolean[1];
        UpdateOptionsFragment.showOptions(() -> updated[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity restores the fragment from saved state; the loop below finds the
        // restored copy.
        host.recreate();
        UpdateOptionsFragment options = null;
        for (Fragment f : host.get().getSupportFragmentManager().getFragments())
            if (f instanceof UpdateOptionsFragment) options = (UpdateOptionsFragment) f;
        ListView items = ((AlertDialog) options.getDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1); // watch a video
        // The action passed before recreation must still run from the restored fragment.
        waitFor("the update", () -> updated[0]);
    }

    @Test
    public void declinedUpdateGoesOnAndFreeUpdatesOnAutoDontAsk() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining lets the start go on, counting the launch, and keeps version 1.
        assertEquals(1, launches());
        assertEquals(1, RadarDatabase.getDbVersion());

        // With free updates on and updateAuto left at its default, the newer file is downloaded
        // without any offer.
        AppFeatures.enableFeature(app, "gift_free_updates");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNewerFileDownloaded();
        assertFalse(offerShowing());
    }

    @Test
    public void splashDownloadsANewerFileOnTheFirstRun() throws Exception {
        // Without a database file and with no cached instance, Splash has to fetch the file on the
        // first run.
        new File(RadarDatabase.getDbPath("de")).delete();
        RadarDatabase.instance = null;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits until Splash has moved on to its next activity, after the download.
        waitForStartedActivity(splash);
        assertNewerFileLoaded();
    }

    private AlertDialog offer() throws InterruptedException {
        waitFor("the update offer", this::offerShowing);
        // The latest dialog is the offer, since offerShowing has just confirmed it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean offerShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog is read, and a dialog without a standard message view counts as no
        // offer.
        TextView message = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return message != null && app.getString(R.string.update_alert_message).equals(message.getText().toString());
    }

    private int launches() {
        // Launch count kept by the rate prompt; a value of 1 shows that a start got past the
        // update check.
        return app.getSharedPreferences("rate_prompt", 0).getInt("launches", 0);
    }

    private void assertNewerFileDownloaded() throws InterruptedException {
        // The success toast marks the end of the download, which runs asynchronously.
        waitFor("the download", () -> ShadowToast.showedToast(app.getString(R.string.bb_down_ok)));
        assertNewerFileLoaded();
    }

    private static void assertNewerFileLoaded() {
        RadarDatabase db = RadarDatabase.getInstance();
        // Both the stored version and the loaded database must be 2, holding the one radar at
        // 48.5.
        assertEquals(2, RadarDatabase.getDbVersion());
        assertEquals(2, db.version);
        assertEquals(1, db.pois.size());
        assertEquals(48.5, db.pois.get(0).location.getLatitude(), 1e-6);
    }
}

/*
 * Reports alerts from the radar screen of an app started by RatePollTest.startApp. report clicks
 * the new-alert button, fills and sends the report dialog, and confirms the dialog that follows.
 * The test then waits for the result toast and checks what RadarDatabase and RadarWebService list.
 * A second report from 11 m further on must be refused, with one alert still listed.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.radar.germany.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import org.json.JSONObject;

/**
 * Reporting a new alert at the current position: the radar screen's new-alert button, the
 * report dialog (typed text, no speech service on this host), the not-in-a-car confirmation, and
 * what the web-service stand-in then lists.
 */
public class ReportAlertTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        RatePollTest.startApp();
    }

    @After
    public void tearDown() {
        RatePollTest.stopApp();
    }

    /** Opens the report dialog from the radar screen, picks a type, types a text and sends. */
    private void report(int typeButton, String text) {
        // RadarFragment.instance is set by the MainActivity that startApp built.
        RadarFragment.instance.getView().findViewById(R.id.newAlertButton).performClick();
        RatePollTest.idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The mic button is hidden, which is why the text is set straight into the EditText.
        assertEquals(View.GONE, dialog.findViewById(R.id.micButton).getVisibility());
        dialog.findViewById(typeButton).performClick();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.sendButton).performClick();
        // A user standing still is asked whether to send from outside a car.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RatePollTest.idle(1);
        // The report dialog itself must be closed once the report is sent.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportedAlertIsListedAndASecondOneCloseByIsRefused() throws Exception {
        // Speed 0 makes the user stand still, which brings up the confirmation that report
        // answers.
        RatePollTest.fix(48.3300, 0);
        report(R.id.alert2Button, "Unfall rechts");
        String sent = RuntimeEnvironment.getApplication().getString(R.string.alert_send_ok);
        waitFor("the report answered", () -> sent.equals(ShadowToast.getTextOfLatestToast()));

        // The tracker reloads the alerts on the next fix and the service lists the new one.
        RatePollTest.fix(48.3301, 0);
        // The list is fetched once, so waitFor only succeeds if this same list is refilled.
        List<Alert> alerts = RadarDatabase.getInstance().getExtraPois();
        waitFor("the alert listed", () -> !alerts.isEmpty());
        Alert alert = alerts.get(0);
        // alert2Button gives nameIndex 2.
        assertEquals(2, alert.nameIndex);
        assertEquals("Unfall rechts", alert.details);
        assertEquals(48.3300, alert.latitude, 1e-6);
        assertEquals(11.6, alert.longitude, 1e-6);

        // 11 m further on, the service answers code 4: an alert is already close by.
        report(R.id.alert0Button, "Stau");
        String near = RuntimeEnvironment.getApplication().getString(R.string.alert_error_near);
        waitFor("the refusal", () -> near.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject[] listed = new JSONObject[1];
        // Asks the service directly at the current position; a single alert shows the refused one
        // was not added.
        RadarWebService.getAlerts(48.3301, 11.6, (json, error) -> listed[0] = json);
        waitFor("the service's list", () -> listed[0] != null);
        assertEquals(1, listed[0].getJSONArray("alerts").length());
    }
}

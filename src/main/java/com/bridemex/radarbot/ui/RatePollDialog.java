/*
 * Shows a short poll asking whether an alert was right, and closes itself about five seconds later
 * if nobody answers. showPoll stores the alert, shows the dialog and starts a Timer that moves the
 * progress bar every 500 ms. The overridden dismiss cancels that timer, so every close path stops
 * the countdown. An answer dismisses first, logs an analytics event, then reports the answer to
 * RadarWebService, with the call chosen by the alert's type.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.radar.germany.R;
import com.bridemex.http.HttpResponse;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.RadarWebService;
import com.bridemex.radarbot.alert.Alert;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RatePollDialog extends Dialog {
    private static long TIMEOUT_MS = 5000;
    private static long INTERVAL_MS = 500;

    private Alert alert;

    private Timer timer;
    private long startTime;
    private long elapsed;
    ProgressBar progressBar;

    public RatePollDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radar_poll_dialog);

        progressBar = (ProgressBar)findViewById(R.id.progressView);
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAnswer(true);
            }
        });
        findViewById(R.id.wrongButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAnswer(false);
            }
        });
    }

    @Override
    public void dismiss() {
        cancelTimer();
        super.dismiss();
    }

    /**
     * Ignored while already showing, so an alert arriving then neither replaces the stored one nor
     * restarts the countdown.
     */
    public void showPoll(Alert alert) {
        if(!isShowing()) {
            this.alert = alert;
            show();
            startTimer();
        }
    }

    public void dismissIfShowing() {
        if(isShowing())
            dismiss();
    }

    private void updateProgress() {
        // Percent of the timeout elapsed, for example 2500 ms gives 2500*100/5000 = 50.
        // Multiplying before dividing matters, because elapsed/TIMEOUT_MS in long arithmetic stays
        // 0 until the end.
        progressBar.setProgress((int)(elapsed * 100/ TIMEOUT_MS));
    }

    private void startTimer() {
        // Drops any earlier timer so only one task updates the progress and counts down.
        cancelTimer();

        startTime = System.currentTimeMillis();
        elapsed = 0;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                elapsed = System.currentTimeMillis() - startTime;
                updateProgress();
                // Strictly greater, so the first tick past the 5000 ms mark closes the dialog, and
                // dismiss also cancels this timer.
                if(elapsed > TIMEOUT_MS)
                    RatePollDialog.this.dismiss();
            }
        };
        timer.schedule(task, INTERVAL_MS, INTERVAL_MS);
        progressBar.setProgress(0);
    }

    private void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void sendAnswer(final boolean correct) {
        // Dismissing first cancels the timer, so the countdown cannot close the dialog again after
        // an answer.
        dismiss();

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        if(analytics != null)
            analytics.logEvent("rate_Alert", null);

        // Type 11 alerts are confirmed by their code, and every other type by the alert's
        // coordinates.
        if(alert.type != 11)
        {
            RadarWebService.confirmRadar(alert.location.getLatitude(), alert.location.getLongitude(), correct, new RadarWebService.ResponseListener() {
                @Override
                public void onResponse(JSONObject object, HttpResponse error) {
                    // Only a successful confirmation of a type 1 alert asks the tracker for a
                    // reliability check.
                    if (error == null && alert.type == 1)
                        GPSTracker.instance.requestReliabilityCheck();
                }
            });
        }
        else
        {
            RadarWebService.confirmAlert(alert.code, correct, new RadarWebService.ResponseListener() {
                @Override
                public void onResponse(JSONObject object, HttpResponse error) {
                    // Only a successful "wrong" answer makes the tracker reload its alerts.
                    if(error == null && !correct)
                        GPSTracker.instance.requestAlertsReload();
                }
            });
        }
    }

}

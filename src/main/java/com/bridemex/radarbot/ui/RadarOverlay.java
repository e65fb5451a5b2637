/*
 * Overlay layout that shows the current speed, the nearest alert's icon and distance, and a button
 * to report a new alert. On attach it binds its child views, seeds location from the GPSTracker
 * singleton's last fix and renders once. It then registers one receiver for both foreground and
 * background location broadcasts; each broadcast replaces location and re-renders, and detaching
 * unregisters the receiver. updateViews reads the nearest alert and its distance directly from
 * GPSTracker.instance, so the location field only decides whether speed and the alert are shown.
 */
package com.bridemex.radarbot.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.radar.germany.R;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.alert.RadarDatabase;

public class RadarOverlay extends LinearLayoutCompat {
    private ViewGroup nearestGroup, noNearestGroup;
    private ImageView nearestIconImage;
    private TextView nearestDistanceLabel;
    private TextView speedLabel;

    private View newAlertButton;

    /**
     * Latest location seen, taken from GPSTracker on attach or from the newest broadcast; null
     * means no fix, shown as a "-" speed and the no-alert group.
     */
    private Location location;

    // Receiver for handling location updates
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra sets location back to null.
            location = intent.getParcelableExtra("GPSLocationExtra");
            updateViews();
        }
    };

    public RadarOverlay(Context context) {
        super(context);
    }

    public RadarOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor nothing is bound or registered, and onDetachedFromWindow returns
        // early in the same way.
        if (isInEditMode())
            return;

        // Views are bound before updateViews and the receiver registration below, both of which
        // dereference them.
        speedLabel = (TextView) findViewById(R.id.speedLabel);

        noNearestGroup = (ViewGroup) findViewById(R.id.noNearestGroup);
        nearestGroup = (ViewGroup) findViewById(R.id.nearestGroup);
        nearestIconImage = (ImageView) findViewById(R.id.nearestIconImage);
        nearestDistanceLabel = (TextView) findViewById(R.id.nearestDistanceLabel);

        newAlertButton = findViewById(R.id.newAlertButton);
        // alertClickListener is a field initializer, so it is already set here even though it is
        // declared further down.
        newAlertButton.setOnClickListener(alertClickListener);

        // Get the last known location
        location = GPSTracker.instance != null ? GPSTracker.instance.getLastLocation() : null;

        updateViews();
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onDetachedFromWindow removes both registrations.
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode())
            return;

        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    private void updateViews() {
        // Update the data labels with the latest data
        GPSTracker gps = GPSTracker.instance;
        // With no GPSTracker instance nothing is touched, and the labels keep their previous text.
        if (gps != null) {
            RadarDatabase db = RadarDatabase.getInstance();

            // Update the speed label
            speedLabel.setText(location != null ? db.formatStdSpeed(location.getSpeed(), true) : "-");

            // If the nearest alert is valid show it
            boolean validAlert = location != null && gps.nearestAlert != null;
            // The two groups always toggle opposite to each other, and an alert is shown only when
            // both a location and gps.nearestAlert exist.
            noNearestGroup.setVisibility(validAlert ? View.GONE : View.VISIBLE);
            nearestGroup.setVisibility(validAlert ? View.VISIBLE : View.GONE);
            if (validAlert) {
                nearestIconImage.setImageBitmap(db.getIcon(gps.nearestAlert));
                // alertDistance is read from the tracker, not computed from the location field.
                nearestDistanceLabel.setText(db.formatDistance(gps.alertDistance));
            }

            // Make the new alert button visible only if gps has a first position fix
            newAlertButton.setVisibility(gps.hasFirstFix() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Listener for new alert button
    private View.OnClickListener alertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing without a tracker instance; updateViews shows the button only after a
            // first fix.
            if (GPSTracker.instance != null)
                GPSTracker.instance.showDialog();
        }
    };
}

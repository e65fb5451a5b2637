/*
 * Shows a map centred on one alert's coordinates, with a marker for every alert in the database's
 * extra-POI list, and fills a custom callout for whichever marker's info window opens. newInstance
 * packs the alert's list index and coordinates into the arguments, and onCreate turns them back
 * into selectedAlert, reading saved state first. onCreateView inflates the callout and attaches a
 * map fragment. onViewCreated then requests the map asynchronously and starts listening for
 * alert-update broadcasts. Each update rebuilds all markers through refreshMarkers, which also
 * re-links selectedMarker so that onMapReady can open its info window.
 */
package com.bridemex.radarbot.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.radar.germany.R;
import com.bridemex.radarbot.BaseFragment;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;

import java.util.ArrayList;

public class AlertDetailFragment extends BaseFragment implements GoogleMap.InfoWindowAdapter {

    /**
     * Map centre, kept apart from selectedAlert so the camera still lands on the requested spot
     * when the alert can't be resolved from the list.
     */
    private double latitude, longitude;
    /**
     * Resolved in onCreate and compared by identity in refreshMarkers; it stays null when the
     * index is -1, out of range, or its coordinates no longer match.
     */
    private Alert selectedAlert;

    /**
     * A single callout view that getInfoContents refills and returns for every marker, instead of
     * inflating one per marker.
     */
    private View calloutView;
    private TextView typeLabel;
    private ReliabilityBarView reliabilityBar;
    private TextView addressLabel;
    private TextView textLabel;

    /**
     * Marker drawn for selectedAlert by the latest refreshMarkers; it is null until the map is
     * ready, or when the selected alert has no icon.
     */
    private Marker selectedMarker;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * Each "GPSUserAlertsUpdatedMessage" broadcast redraws every marker; the receiver is
     * registered in onViewCreated and unregistered in onDestroyView.
     */
    BroadcastReceiver alertsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMarkers();
        }
    };

    public static AlertDetailFragment newInstance(Alert alert) {
        AlertDetailFragment fragment = new AlertDetailFragment();

        Bundle arguments = new Bundle();
        // indexOf yields -1 when the alert isn't in the list; onCreate then leaves selectedAlert
        // null but still centres on the coordinates below.
        arguments.putInt("PARAM_ALERT_INDEX", getAlerts().indexOf(alert));
        arguments.putDouble("PARAM_ALERT_LATITUDE", alert.latitude);
        arguments.putDouble("PARAM_ALERT_LONGITUDE", alert.longitude);
        fragment.setArguments(arguments);
        return fragment;
    }

    public AlertDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same three keys are read from saved state or from the fallback bundle, so
        // newInstance and onSaveInstanceState must keep writing identical keys.
        if (savedInstanceState == null)
            savedInstanceState = this.getArguments();
        // Both bundles use -1 as the missing default, so a missing index skips the lookup
        // entirely.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("PARAM_ALERT_INDEX", -1);
            latitude = savedInstanceState.getDouble("PARAM_ALERT_LATITUDE", -1);
            longitude = savedInstanceState.getDouble("PARAM_ALERT_LONGITUDE", -1);
            // The size check covers a list that shrank since the index was stored: index 7 against
            // a 5-item list leaves selectedAlert null instead of throwing.
            if (index != -1 && index < getAlerts().size()) {
                selectedAlert = getAlerts().get(index);
                // Verify that the extraPois database hasn't changed
                if (selectedAlert.latitude != latitude || selectedAlert.longitude != longitude)
                    selectedAlert = null;
            }
        } else {
            // Reached only with neither saved state nor arguments; latitude and longitude then
            // keep their field default of 0.0.
            selectedAlert = null;
            selectedMarker = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // indexOf is re-run on every save, so an alert that moved in the list is stored under its
        // current position.
        int index = RadarDatabase.getInstance().getExtraPois().indexOf(selectedAlert);
        outState.putInt("PARAM_ALERT_INDEX", index);
        outState.putDouble("PARAM_ALERT_LATITUDE", latitude);
        outState.putDouble("PARAM_ALERT_LONGITUDE", longitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create callout view
        calloutView = inflater.inflate(R.layout.alert_callout, container, false);
        typeLabel = (TextView) calloutView.findViewById(R.id.calloutTypeLabel);
        reliabilityBar = (ReliabilityBarView) calloutView.findViewById(R.id.calloutReliabilityBarView);
        addressLabel = (TextView) calloutView.findViewById(R.id.calloutAddressLabel);
        textLabel = (TextView) calloutView.findViewById(R.id.calloutTextLabel);

        // Create main layout view
        View rootView = inflater.inflate(R.layout.fragment_alert_detail, container, false);

        // Setup map fragment, or take the one restored with this fragment
        googleMap = null;
        // googleMap was reset above so refreshMarkers ignores any earlier map until onMapReady
        // supplies the new one. After recreation the child fragment manager restores the previous
        // map fragment, so a new one is added only when none is found; adding it unconditionally
        // would stack two maps in the container.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragmentContainer);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.mapFragmentContainer, mapFragment)
                    .commit();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupMap relies on mapFragment, which onCreateView assigned before this runs.
        setupMap();

        // Register for alert updates
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(alertsUpdateReceiver, new IntentFilter("GPSUserAlertsUpdatedMessage"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister for alert updates
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(alertsUpdateReceiver);
    }

    // Static access to alerts database
    private static ArrayList<Alert> getAlerts() {
        // Returns the database's list, so the indexes written by newInstance and
        // onSaveInstanceState refer to this list's order.
        return RadarDatabase.getInstance().getExtraPois();
    }

    private void setupMap() {
        // Until this callback arrives googleMap is null, so alert broadcasts received meanwhile
        // draw nothing.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (RadarApp.hasLocationPermission())
                    googleMap.setMyLocationEnabled(true);
                // The adapter is set before any marker exists, so every info window opened later
                // is filled by getInfoContents.
                googleMap.setInfoWindowAdapter(AlertDetailFragment.this);
                // This must run before the showInfoWindow check below, because it is what assigns
                // selectedMarker.
                refreshMarkers();

                // Center map on location with appropiate zoom level
                LatLng latLng = new LatLng(latitude, longitude);
                // Centres at zoom 18 on the stored coordinates rather than on the alert, so the
                // view is placed even when selectedAlert is null.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                // Display the info window for the selected alert if necessary
                if (selectedMarker != null)
                    selectedMarker.showInfoWindow();
            }
        });
    }

    public void refreshMarkers() {
        if (googleMap != null) {
            // clear removes every marker, so the old selectedMarker reference is dropped here and
            // found again in the loop.
            googleMap.clear();
            selectedMarker = null;
            ArrayList<Alert> alerts = getAlerts();
            RadarDatabase db = RadarDatabase.getInstance();
            for (Alert alert : alerts) {
                // An alert without an image gets no marker; if that is the selected alert,
                // selectedMarker stays null and no info window opens.
                BitmapDescriptor icon = db.getMarker(alert);
                // If image not available continue to next item
                if (icon == null)
                    continue;

                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(alert.latitude, alert.longitude))
                        .title(alert.getTitle())
                        .icon(icon)
                        .snippet(alert.label);

                Marker newMarker = googleMap.addMarker(options);
                // The tag carries the alert to getInfoContents.
                newMarker.setTag(alert);

                // Update selected marker if necessary
                if (alert == selectedAlert)
                    selectedMarker = newMarker;
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Return null to indicate that the
        // default window (white bubble) should be used
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Alert alert = (Alert) marker.getTag();
        if (alert != null) {
            // Band 0 is treated as band 1, and colorSteps is indexed from 0: band 3 reads
            // colorSteps[2] and lights the third reliability segment.
            int band = alert.distanceBand == 0 ? 1 : alert.distanceBand;
            int color = RadarDatabase.colorSteps[band - 1];
            typeLabel.setText(alert.getName());
            // MULTIPLY tints the label background's current drawable state with the band colour.
            typeLabel.getBackground().getCurrent().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            reliabilityBar.setReliabilityLevel(band);
            addressLabel.setText(alert.label);
            textLabel.setText(alert.details);
        }
        // The shared callout is returned even when the tag is null, and then still shows what the
        // previous marker left in it.
        return calloutView;
    }
}

/*
 * Runs the main radar screen, which shows the current speed, the nearest alert and either a map or
 * a radar view drawn in code. Outside code pushes position data in through onLocationUpdate; it
 * stores lastLocation and nearestRadar, which the radar view, the map callbacks and the new-alert
 * button then read. Toolbar buttons flip fields of the shared Settings2 object, save them, and
 * refresh the buttons and any open settings screen. Night colours come from the setting or, in
 * automatic mode, from the light sensor, with a timer that requires a steady reading before it
 * switches. The map arrives asynchronously, so every step that uses googleMap checks it for null,
 * and onMapReady applies traffic, night style and camera again. A static instance field lets
 * static helpers reach the live fragment.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renroren.util.ColorMixer;
import com.renroren.util.DensityUtils;
import com.radar.germany.R;
import com.bridemex.billing.StoreManager;
import com.bridemex.http.JsonUtils;
import com.bridemex.io.StreamUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.RatePollDialog;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.bridemex.radarbot.ui.SpeechAlertDialog;
import com.bridemex.ui.Toaster;

import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own dismiss listener for the alert info dialog, its own touch listener for the main
 * layout and its own info window adapter for map markers, so all three callbacks arrive on this
 * object.
 */
public class RadarFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnTouchListener, GoogleMap.InfoWindowAdapter {

    // variables globales
    public static RadarFragment instance = null;

    /**
     * Limit compared with GPSTracker's alertDistance in showRadarInfo: at or below 100, the
     * tracker's nearest alert is remembered so that a rating poll can open when the info dialog
     * closes. The unit is whatever the tracker uses for that field.
     */
    private static int maxGpsDistance = 100;

    // google maps
    private GoogleMap googleMap;
    /**
     * Created again on each updateMapMarkers call, because map.clear() removes every marker. Until
     * then it is null, and onLocationUpdate does not try to move it.
     */
    private Marker userMarker;
    /**
     * Decoded once in onActivityCreated and drawn at the centre of the radar view, and only in 2D
     * mode.
     */
    Bitmap userArrow;

    /**
     * Built in code rather than from the layout. It is shown in place of the map container
     * whenever the showMap setting is off.
     */
    RadarView radarView;

    /**
     * Each of these containers is re-tinted by applyNightTheme whenever the night state or the
     * night colour changes.
     */
    private ViewGroup radarInfoLayout;
    private ViewGroup toolbarLayout;
    private ViewGroup speedLayout;

    Marker pendingMarker = null;
    /**
     * Keeps showGpsDisabledDialog from stacking copies of the dialog; both of the dialog's buttons
     * set it back to false.
     */
    public boolean gpsDialogOpen = false;

    // UI
    TextView speedText;
    TextView speedUnits;
    TextView noRadarsText;
    TextView nearestDistance;
    TextView nearestAddress;
    TextView nearestDescription;
    ImageView nearestImage;
    ImageView lightImage;

    AppCompatImageButton gpsButton;
    AppCompatImageButton mapButton;
    AppCompatImageButton mapModeButton;
    AppCompatImageButton trafficButton;
    AppCompatImageButton nightButton;
    AppCompatImageButton proButton;

    LinearLayout nearestLayout;
    LinearLayout canvasMap;
    ViewGroup newAlertLayout;
    ImageButton newAlertButton;

    SupportMapFragment mapFragment;

    /**
     * Set true in onActivityCreated and onFragmentShow, and false in onFragmentHide, onPause and
     * onDestroy.
     */
    boolean visible;

    /**
     * Set to the current time on every location update; lightHandler compares it with the clock to
     * pick the colour of the GPS light.
     */
    long lastGpsTime;
    long lastTouchTime;  // timestamp del último toque
    /**
     * Null until the first onLocationUpdate; after that it feeds the radar drawing, the map
     * camera, the user marker and the new-alert dialog.
     */
    Location lastLocation;  // última localización
    Alert nearestRadar; // último radar más cercano

    /**
     * Sends a tick to lightHandler every 500 ms; it is cancelled in onDestroy.
     */
    Timer refreshTimer;

    // controlador para mostrar si el GPS está encendido
    private Handler lightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The age of the last fix picks the light colour: 500 ms gives green, 5000 ms gives
            // gray, and 40000 ms (over 30 s) gives red.
            long delay = System.currentTimeMillis() - lastGpsTime;
            if( delay > 30000 )
                lightImage.setImageResource( R.drawable.red_light );
            else if( delay > 1000 )
                lightImage.setImageResource( R.drawable.gray_light );
            else
                lightImage.setImageResource( R.drawable.green_light );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without a map; the map-dependent methods skip their map work until onMapReady
        // assigns it.
        googleMap = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.radar, container, false);

        // instanciar el fragmento de google maps
        mapFragment = SupportMapFragment.newInstance();
        // The map fragment is added through the child fragment manager, so it lives inside this
        // fragment's layout in the container that R.id.mapFragmentContainer names.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.mapFragmentContainer, mapFragment)
                .commit();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment object is kept across configuration changes, so the fields and timers held
        // here stay with the same instance.
        super.setRetainInstance(true);
        // Published for the static helpers (refreshGpsDialog, updateTraffic, updateNightIndex,
        // showProAlert); onDestroy clears it only if it still points to this object.
        instance = this;
        super.onActivityCreated(savedInstanceState);

        // recuperar imagenes y componentes de la interfaz de usuario
        View view = getView();

        visible = true;
        // No position is known yet. Map and radar code treat null as "use the default position" or
        // "draw no alerts".
        lastLocation = null;

        lastTouchTime = System.currentTimeMillis();
        // Decoded once here and reused for every redraw of the radar view.
        userArrow = BitmapFactory.decodeResource(getResources(),
                R.drawable.user_arrow);

        speedText = (TextView) view.findViewById(R.id.tv_velocidad);
        speedUnits = (TextView) view.findViewById(R.id.tv_velunits);
        noRadarsText = (TextView) view.findViewById(R.id.tv_no_radars);
        nearestDistance = (TextView) view.findViewById(R.id.tv_distance_nearest);
        nearestAddress = (TextView) view.findViewById(R.id.tv_address_nearest);
        nearestDescription = (TextView) view.findViewById(R.id.tv_desc_nearest);
        nearestLayout = (LinearLayout) view.findViewById(R.id.nearest_layout);
        nearestImage = (ImageView) view.findViewById(R.id.imageNearest);
        lightImage = (ImageView) view.findViewById(R.id.imageLight);
        canvasMap = (LinearLayout) view.findViewById(R.id.canvas_map);
        // The radar view is added under canvas_map; refreshMapCamera then decides whether it or
        // the map container is visible.
        radarView = new RadarView(getContext());
        canvasMap.addView(radarView);

        // acciones en los botones de configuración
        gpsButton = (AppCompatImageButton)view.findViewById( R.id.gpsOnBarButton );
        // Each toolbar button calls one toggle method. All the toggles follow the same pattern:
        // change a Settings2 field, save it, show a toast and refresh the button images.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { toggleBackgroundGps(); }
        });

        mapButton = (AppCompatImageButton)view.findViewById( R.id.showMapBarButton );
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { toggleMapShown(); }
        });

        mapModeButton = (AppCompatImageButton)view.findViewById( R.id.mapModeBarButton );
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { toggleMapMode(); }
        });

        trafficButton = (AppCompatImageButton)view.findViewById( R.id.showTrafficBarButton );
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { toggleTraffic(); }
        });

        nightButton = (AppCompatImageButton)view.findViewById( R.id.nightModeBarButton );
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cycleNightMode(); }
        });

        proButton = (AppCompatImageButton)view.findViewById( R.id.proVersionBarButton );
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { openGoPro(); }
        });

        View tutorialButton = view.findViewById( R.id.tutorialButton );
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });

        // mostrar unidad de velocidad actual
        speedUnits.setText(RadarDatabase.getInstance().getStdSpeedUnit());

        // controlar botón que lanza el nuevo alert
        newAlertLayout = (ViewGroup)view.findViewById( R.id.new_alert_layout );
        newAlertButton = (ImageButton)view.findViewById( R.id.newAlertButton );
        newAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes an open alert info dialog before the new-alert dialog opens, so the two
                // are never on screen together. lastLocation is not null here, because the
                // button's layout stays GONE until the end of onLocationUpdate, which sets
                // lastLocation first.
                if( RadarHelper.alertDialog != null && RadarHelper.alertDialog.isShowing() )
                    RadarHelper.alertDialog.dismissSafely();
                newAlertDialog.showAt(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude());
            }
        });
        newAlertLayout.setVisibility(View.GONE);

        // preparar los dialogos
        newAlertDialog = new SpeechAlertDialog(getContext());
        alertPresenter = new RatePollDialog(getContext());

        // contenedores a pintar de oscuro
        radarInfoLayout = (ViewGroup)view.findViewById( R.id.radar_info_layout );
        toolbarLayout = (ViewGroup)view.findViewById( R.id.toolbar_layout );
        speedLayout = (ViewGroup)view.findViewById( R.id.speed_layout );

        // preparar el mapa
        setupMap();

        // escucha de toques en la pantalla
        View mainLayout = view.findViewById( R.id.mainLayout );
        // Every touch on the main layout goes to onTouch, which only records lastTouchTime.
        mainLayout.setOnTouchListener(this);

        // ocultar el fondo gris?
        view.findViewById(R.id.padView).setVisibility(View.GONE);

        // preparar el temporitzador (para refrescar la imagen del GPS)
        startUiTimer();

        // aplicar modo noche
        applyNightMode();
    }

    /**
     * Refreshes the button images first and then applies the saved night mode index (0 auto, 1
     * off, 2 on).
     */
    private void applyNightMode() {
        updateToolbarButtons();
        applyNightIndex(Settings2.getInstance().nightMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps an older instance from clearing the reference when a newer one has
        // already taken its place.
        if (instance == this) instance = null;

        googleMap = null;
        visible = false;

        // Stops the GPS-light timer so that no more ticks reach lightHandler after the fragment is
        // gone.
        if( refreshTimer != null ) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        // Settings may have changed on another screen while this one was hidden, so visibility,
        // buttons and the speed unit are reapplied each time it is shown.
        visible = true;

        // ajustar botones... (la visibilidad pudo cambiar desde los settings...)
        updateMapVisibility();
        updateToolbarButtons();
        speedUnits.setText(RadarDatabase.getInstance().getStdSpeedUnit());

        // dialogo de "GPS desactivado"
        if( GPSTracker.running )
            if( !GPSTracker.gpsEnabled )
                showGpsDisabledDialog();
    }

    @Override
    public void onFragmentHide() {
        super.onFragmentHide();
        visible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // Unregisters the light listener but keeps lightSensor, so onResume can register it again
        // when automatic night mode is active.
        unregisterLightSensor();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the tracker, if it exists, to reload its last location when the screen comes back.
        if( GPSTracker.instance != null )
            GPSTracker.instance.reloadLastLocation();
        // Registers only when lightSensor is set, which happens only in automatic night mode
        // (index 0).
        registerLightSensor();
    }

    @Override
    public void onProUpgradeMessage() {
        super.onProUpgradeMessage();
        applyNightMode();
    }

    /**
     * Cancels any earlier timer, so only one runs. The TimerTask runs on the timer's own thread,
     * so it does not touch views; it sends a message, and lightHandler updates the image on the
     * thread that created the handler.
     */
    private void startUiTimer() {
        // instalar otro para la imagen del GPS
        if( refreshTimer != null )
            refreshTimer.cancel();

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                lightHandler.sendEmptyMessage(0);
            }
        }, 500, 500);

    }

    /**
     * Static entry point; it does nothing when no instance is alive.
     */
    public static void refreshGpsDialog() {
        if( instance != null )
            instance.showGpsDisabledDialog();
    }

    // Muestra un aviso para que se habilite el GPS
    private void showGpsDisabledDialog() {
        // If a dialog is already showing, the call returns at once. Because the dialog cannot be
        // cancelled, the flag is reset only by the Yes or No button.
        if( gpsDialogOpen)
            return;
        gpsDialogOpen = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                getContext() );
        dialog.setMessage(
                getString(R.string.gps_inactive)).setCancelable(false)
                .setPositiveButton(getString(R.string.si),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di,
                                                int id) {
                                // Opens the system location settings so the user can turn the GPS
                                // on.
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                );
                                startActivity(intent);
                                di.dismiss();
                                gpsDialogOpen = false;
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di,
                                                int id) {
                                di.cancel();
                                gpsDialogOpen = false;
                            }
                        });
        dialog.create().show();
    }

    /**
     * Reuses the last camera target, zoom and bearing, and only swaps the tilt for the current 2D
     * or 3D setting (0 or 45 degrees). It returns null if no camera position has been built yet.
     */
    CameraUpdate buildCameraUpdate() {

        CameraUpdate update = null;
        if( cameraPosition !=null ) {

            // representationSystem 0 is the flat view; any other value tilts the camera by 45
            // degrees.
            float tilt = Settings2.getInstance().representationSystem == 0 ? 0 : 45;

            cameraPosition = new CameraPosition(
                    cameraPosition.target, cameraPosition.zoom, tilt, cameraPosition.bearing);
            update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        }
        return update;
    }

    /**
     * With no location, it centres on RadarHelper's default coordinates at zoom 5 with bearing 0.
     * With a location, it follows the heading at zoom 14 when zoomIn is set and at zoom 13
     * otherwise. The result is also stored in cameraPosition for buildCameraUpdate to reuse.
     */
    CameraUpdate cameraUpdateFor(Location location, boolean zoomIn) {

        // construir nueva posición de camara
        float bearing = 0;
        float tilt = Settings2.getInstance().representationSystem == 0 ? 0 : 45;
        LatLng latLng;
        float zoom = 5;

        if( location == null ) {
            // posición por defecto
            latLng = new LatLng(RadarHelper.latitude, RadarHelper.longitude);
        } else {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            bearing = location.getBearing();
            zoom = zoomIn ? 14 : 13;
        }

        cameraPosition = new CameraPosition.Builder()
                .target(latLng)  // target
                .zoom(zoom)    // zoom
                .bearing(bearing)     // bearing
                .tilt(tilt)         // tilt
                .build();

        // retornar actualización
        return CameraUpdateFactory.newCameraPosition(cameraPosition);
    }

    // preparar el mapa
    void setupMap() {

        // crear el mapa
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The only place googleMap is set. Traffic, night style and camera are applied
                // again below, because calls made before this point skipped the map.
                googleMap = map;

                // preparar la apariencia del mapa
                Settings2 settings2 = Settings2.getInstance();

                // establecer el relleno que ocupa el mapa
                map.setPadding(
                        0,
                        getResources().getDimensionPixelOffset(R.dimen.radar_info_height),
                        0,
                        getResources().getDimensionPixelOffset(R.dimen.toolbar_height));

                // solicitar el mapa
                if( RadarApp.hasLocationPermission() )
                    map.setMyLocationEnabled(false);

                // botones de mostrar/centrar la posición
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // The built-in my-location layer stays off in every case; the user's position is
                // shown by userMarker instead.
                map.setMyLocationEnabled(false);

                // preparar 2D/3D/Tráfico/night mode
                setTrafficEnabled(settings2.showTraffic);
                applyNightIndex(settings2.nightMode);

                // establecer la actualización de la camara
                map.moveCamera( cameraUpdateFor(lastLocation, false) );

                // adaptador para las ventanas de información de los marcadores
                map.setInfoWindowAdapter(RadarFragment.this);
            }
        });
    }

    private void updateMapVisibility() {
        refreshMapCamera(false);
    }

    /**
     * Shows either the map container or the radar view, depending on showMap. It then re-applies
     * the camera with the current tilt, with a 200 ms animation when animate is true.
     */
    private void refreshMapCamera(final boolean animate) {
        // ocultar el contenedor que contiene el mapa completo???
        if( Settings2.getInstance().showMap ) {
            getView().findViewById( R.id.mapFragmentContainer ).setVisibility(View.VISIBLE);
            radarView.setVisibility(View.GONE);
        } else {
            getView().findViewById( R.id.mapFragmentContainer ).setVisibility(View.GONE);
            radarView.setVisibility(View.VISIBLE);
            radarView.invalidate();
        }


        // actualizar vista del mapa
        if( cameraPosition!=null )
            if( googleMap != null ) {
                if( animate )
                    googleMap.animateCamera(
                    buildCameraUpdate(), 200, null);
                else
                    googleMap.moveCamera( buildCameraUpdate() );
            }
    }

    private void updateToolbarButtons() {
        Settings2 settings = Settings2.getInstance();
        // The order follows the nightMode index: 0 auto, 1 off, 2 on.
        int [] nightImages = {
            R.drawable.icon_night_auto,
            R.drawable.icon_night_off,
            R.drawable.icon_night_on
        };

        // visibilidad según parámetros actuale
        gpsButton.setImageAlpha( settings.backgroundGps ? 0xFF : 0x80 );
        mapButton.setImageAlpha( settings.showMap ? 0xFF : 0x80 );
        mapModeButton.setImageResource( settings.representationSystem == 0 ? R.drawable.icon_2d : R.drawable.icon_3d );
        trafficButton.setImageAlpha(settings.showTraffic ? 0xFF : 0x80 );
        nightButton.setImageResource(nightImages[ settings.nightMode ]);
        proButton.setVisibility(RadarHelper.isProUpgraded() ? View.VISIBLE : View.GONE);
    }

    // conmuta el GPS en segundo plano
    void toggleBackgroundGps() {
        Settings2 settings = Settings2.getInstance();
        // Flips the setting and saves it, then shows a toast such as "<label>: <yes/no>" and syncs
        // the toolbar and the settings screen if it is open.
        settings.backgroundGps = !settings.backgroundGps;

        // actualizar la config y los botones
        settings.save();
        String s = String.format("%s: %s",
                getString(R.string.background_gps),
                getString(settings.backgroundGps ? R.string.si : R.string.no));
        Toaster.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        updateToolbarButtons();
        if( SettingsFragment.instance != null )
            SettingsFragment.instance.pushSettingsToUi();
    }

    // cambia entre mostrar mapa y mostrar radar
    void toggleMapShown() {
        Settings2 settings = Settings2.getInstance();
        settings.showMap = !settings.showMap;

        // Tells the tracker, if it exists, to clear its first fix each time the map/radar view is
        // switched.
        if( GPSTracker.instance != null )
            GPSTracker.instance.clearFirstFix();

        // actualizar la config y los botones
        settings.save();
        String s = String.format("%s: %s",
                getString(R.string.mostrar_mapa),
                getString(settings.showMap ? R.string.si : R.string.no));
        Toaster.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        updateMapVisibility();
        updateToolbarButtons();
        if( SettingsFragment.instance != null )
            SettingsFragment.instance.pushSettingsToUi();
    }

    // cambia el sistema de visualización ( 2D/3D)
    void toggleMapMode() {
        Settings2 settings = Settings2.getInstance();
        // Switches between 0 and 1; the same index then picks the label from the sistemas_v string
        // array.
        settings.representationSystem = settings.representationSystem == 0 ? 1 : 0;

        // actualizar la config y los botones
        settings.save();
        String[] array = getResources().getStringArray(R.array.sistemas_v);
        String s = String.format("%s: %s",
                getString(R.string.sistema_visualizacion),
                array[settings.representationSystem]);
        Toaster.makeText(getContext(), s, Toast.LENGTH_SHORT).show();

        // The camera is animated so the tilt change between 0 and 45 degrees is visible.
        refreshMapCamera(true);
        updateToolbarButtons();
        if( SettingsFragment.instance != null )
            SettingsFragment.instance.pushSettingsToUi();
    }

    // cambia la vista de tráfico
    void toggleTraffic() {
        Settings2 settings = Settings2.getInstance();
        settings.showTraffic = !settings.showTraffic;

        // actualizar la config y los botones
        settings.save();
        setTrafficEnabled(settings.showTraffic);
        String s = String.format("%s: %s",
                getString(R.string.settings_traffic),
                getString(settings.showTraffic ? R.string.si : R.string.no));
        Toaster.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        updateToolbarButtons();
        if( SettingsFragment.instance != null )
            SettingsFragment.instance.pushSettingsToUi();
    }

    // cambia entre modo noche y visualizacion normal
    void cycleNightMode() {

        Settings2 settings = Settings2.getInstance();
        // Steps through 0, 1 and 2 and wraps: 2 becomes 3, which is over the limit, so it resets
        // to 0 (auto).
        settings.nightMode++;
        if( settings.nightMode > 2 )
            settings.nightMode = 0;

        // actualizar la config y los botones
        settings.save();
        applyNightIndex(settings.nightMode);
        String[] array = getResources().getStringArray(R.array.night_mode);
        String s = String.format("%s: %s",
                getString(R.string.settings_night_mode),
                array[settings.nightMode]);
        Toaster.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        updateToolbarButtons();
        if( SettingsFragment.instance != null )
            SettingsFragment.instance.pushSettingsToUi();
    }

    // aplica la configuración de tráfico en la instancia activa
    public static void updateTraffic(boolean traffic) {
        if( instance != null ) {
            instance.setTrafficEnabled(traffic);
        }
    }

    /**
     * Without a map this does nothing; onMapReady applies the saved traffic setting later.
     */
    private void setTrafficEnabled(boolean enabled) {
        if( googleMap != null )
            googleMap.setTrafficEnabled(enabled);
    }

    // aplica la configuración de modo noche en la instancia activa
    public static void updateNightIndex(int index) {
        if( instance != null )
            instance.applyNightIndex(index);
    }

    /**
     * Index 0 (auto) starts the light sensor and keeps the current nightMode until a sensor
     * reading changes it. Index 1 forces day and index 2 forces night, and both stop the sensor.
     */
    private void applyNightIndex(int index) {

        boolean night = nightMode;  // retener el modo actual
        if( index == 0 ) {
            startLightSensor();
        } else {
            stopLightSensor();
            night = index == 2;
        }

        // aplicar
        applyNightFromLight(night);
    }

    // cambiar el estado nocturno
    private void applyNightFromLight(boolean newValue) {

        // preparar el estilo
        Settings2 settings2 = Settings2.getInstance();
        int level = settings2.nightModeColor;
        // A saved colour of 0 becomes -1, which applyNightTheme takes as the all-black map style.
        // Any other value is turned into a colour by RadarHelper.getNightModeColor.
        level = level==0 ? -1 : RadarHelper.getNightModeColor(level);

        applyNightTheme( newValue, level );
    }

    // aplica el color suministrado "newValue" al modo noche
    private void applyNightTheme(boolean newValue, int styleLevel) {
        // Ignorar si ya se ha establecido este estado
        if( newValue != nightMode || styleLevel != nightStyleLevel) {

            // bckg de la info
            int finalColor;
            if( newValue == true ) {
                finalColor = styleLevel;
                radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_night);
                toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_night);
            } else {
                // In day mode the tint is -1, which is opaque white: a MULTIPLY filter with white
                // leaves colours unchanged, while text is set to white.
                finalColor = -1;
                radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_day);
                toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_day);
            }
            tintViewGroup( radarInfoLayout, finalColor );
            tintViewGroup( toolbarLayout, finalColor );
            tintViewGroup( speedLayout, finalColor );
            tintViewGroup( newAlertLayout, finalColor);

            // actualizar la apariencia de la vista radar
            radarView.setNightColors( newValue, finalColor );

            // night mode del mapa
            if( googleMap != null ) {
                MapStyleOptions style = null;
                if( newValue == true ) {

                    if( styleLevel == -1 ) {

                        // especial: usar el mapa completamente negro
                        style = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.night_map_style);
                    } else {

                        // ver que nivel asignar
                        try {

                            // leer mapa plano
                            String strStyle = StreamUtils.readText(
                                    getResources().openRawResource(R.raw.dark_map_style));

                            JSONArray root = new JSONArray(strStyle);
                            adjustMapStylers( root, styleLevel );
                            strStyle = root.toString();

                            style = new MapStyleOptions(strStyle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // aplicar ahora
                googleMap.setMapStyle(style);
                // The recorded state changes only when a map exists. Calls made before the map is
                // ready therefore leave it as it was, and a later call with the same values still
                // runs in full.
                nightMode = newValue;
                nightStyleLevel = styleLevel;
            }
        }
    }

    // cambiar el color de fondo de un grupo de elementos
    private void tintViewGroup( ViewGroup vg, int color) {

        // bckg de la info
        Drawable background = vg.getBackground();
        if( background !=null && background instanceof LayerDrawable ) {
            LayerDrawable ld = (LayerDrawable)background;
            Drawable tintDrawable = ld.findDrawableByLayerId(R.id.tint_layer);
            if( tintDrawable != null ) {
                tintDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }

        for( int i=vg.getChildCount()-1; i>=0; i-- ) {
            View child = vg.getChildAt( i );
            if( child instanceof ViewGroup ) {
                tintViewGroup( (ViewGroup)child, color );
            } else if( child instanceof TextView ) {
                TextView tv = (TextView)child;
                tv.setTextColor( color );
            } else if( child instanceof ImageButton) {
                tintButton( (ImageButton)child, color );
            }
        }
    }

    /**
     * Multiplies both the button's background and its image by the colour. The background is
     * assumed to be non-null.
     */
    private void tintButton(ImageButton button, int color) {
        button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    // ajustar el night mode al color solicitado
    private void adjustMapStylers(JSONArray root, int color) throws JSONException {
        // recorrer los stylers
        JSONObject jStyler;
        for( int i=0; i<root.length(); i++ ) {
            JSONObject jFeature = root.getJSONObject( i );
            JSONArray jStylers = JsonUtils.getJsonArray(jFeature, "stylers");
            if( jStylers != null ) {
                for( int j=0; j<jStylers.length(); j++ ) {
                    jStyler = jStylers.getJSONObject(j);
                    String s = JsonUtils.getString(jStyler, "color");
                    if( s != null ) {
                        // color base
                        int col = Color.parseColor(s);
                        col = ColorMixer.mix(col, color);
                        // The mask drops the alpha byte, so a mixed value such as 0xFF112233 is
                        // written as "#112233".
                        s = String.format("#%06x", col & 0xFFFFFF);
                        jStyler.put( "color", s );
                    }
                }
            }
        }
    }


    void openGoPro() {
        Intent intent = new Intent(getContext(), GoProActivity.class);
        startActivity(intent);
    }

    // changed location
    public void onLocationUpdate(final Location location, final boolean mapCentered, Alert nearest) {

        // acciones para todos los casos
        RadarDatabase database = RadarDatabase.getInstance();

        if( location != null && userMarker != null ) {
            // mover el ícono del usuario
            LatLng pos = new LatLng( location.getLatitude(), location.getLongitude() );
            userMarker.setPosition( pos );
        }

        // actualizar visibilidades
        long speed = Math.round( database.convertSpeed( location.getSpeed() ) );

        // cambiar icono de gps
        lastGpsTime = System.currentTimeMillis();

        // mostrar velocidad
        lastLocation = location;
        nearestRadar = nearest;  // referencia
        speedText.setText( String.valueOf(speed) );

        // mostrar info del radar más cercano...
        boolean zoomIn = false;
        Bitmap bitmap;
        bitmap = null;
        if( nearest != null ) {

            double dist = location.distanceTo(nearest.location);

            // zoom?
            zoomIn = dist < 1200;

            // visibilidades
            nearestLayout.setVisibility(View.VISIBLE);
            noRadarsText.setVisibility(View.GONE);
            nearestDistance.setText( database.formatDistance( dist ));
            nearestAddress.setText( nearest.label );
            nearestDescription.setText( nearest.getDescription() );
            bitmap = RadarDatabase.getInstance().getIcon( nearest );
            nearestImage.setImageBitmap( bitmap );
        } else {
            // mostrar "No radars"
            nearestLayout.setVisibility(View.GONE);
            noRadarsText.setVisibility(View.VISIBLE);

        }
        // Only one of the two views is updated, depending on which one is visible.
        if( Settings2.getInstance().showMap == false ) {
            radarView.invalidate();
        } else {
            final boolean zoomIntoNearest = zoomIn;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Markers are rebuilt only when the caller reports that the map is centred.
                    if (mapCentered) {
                        // nueva vista de marcadores
                        updateMapMarkers();
                    }

                    // actualizar la cámara si vamos a mas de 10km/h
                    if (location.getSpeed() * 3.6 > 10) {
                        map.moveCamera(cameraUpdateFor(lastLocation, zoomIntoNearest));
                    }
                }
            });
        }

        // mostrar el botón de nueva alerta
        newAlertLayout.setVisibility( View.VISIBLE);
    }

    // actualizar los marcadores en el mapa
    public void updateMapMarkers() {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                RadarDatabase database = RadarDatabase.getInstance();

                // primero: quitar marcadores
                map.clear();  //TODO ojo, esto también quita el del usuario

                // ahora añadir todos los del cache
                for( int i=0; i<database.radialPois.size(); i++ ) {
                    Alert alert = database.radialPois.get(i);
                    BitmapDescriptor icon = database.getMarker( alert );
                    // Alerts with no marker icon are logged and skipped rather than added without
                    // an icon.
                    if( icon != null ) {
                        Marker marker =
                        map.addMarker(
                            new MarkerOptions()
                                .position( new LatLng(alert.latitude, alert.longitude) )
                                .title( alert.getTitle() )
                                .icon( icon )
                                .snippet( alert.label )
                        );
                        // The Alert is stored on the marker so getInfoContents can build its
                        // callout.
                        marker.setTag(alert);
                    } else {
                        Log.d("ERROR", "imagen" + alert.getTitle());
                    }
                }

                // poner el marcador del usuario...
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                // zIndex 1 draws the user arrow above the alert markers, whose z-index is the
                // default 0. The anchor at (0.5, 0.5) centres it on the position.
                userMarker = map.addMarker(
                        new MarkerOptions()
                                .position(latLng)
                                .zIndex(1)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_arrow))
                );
            }
        });
    }

    // mostrar el diálogo de la versión pro
    public static void showProAlert() {
        if( instance != null )
            instance.showProVersionDialog();
    }


    // anuncios
    public static InterstitialAd interstitialAd;

    // crear y cargar un intersticial
    public void loadInterstitial(String id) {
        if ( RadarHelper.isProUpgraded() ) {
            interstitialAd = new InterstitialAd( getContext() );
            interstitialAd.setAdUnitId( id );
            interstitialAd.setAdListener( new AdListener() {

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                }

            });
            interstitialAd.loadAd( RadarHelper.createAdRequest().build() );
        }
    }

    // preguntar al usuario que compre la versión pro
    private void showProVersionDialog() {
        // Loads an interstitial, logs that the prompt was shown and opens a non-cancellable
        // dialog. Each button logs a ResponseAlertProVersion event with "yes", "no" or "see".
        loadInterstitial( getString(R.string.interstitial_id) );

        // registrar evento
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        if( mFirebaseAnalytics!=null )
            mFirebaseAnalytics.logEvent("showAlertProVersion", null);

        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.get_pro))
                .setMessage(getString(R.string.get_pro_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int e) {
                        // The purchase starts only when the store has finished its setup; 4000 is
                        // the request code passed through to MainActivity.
                        if( StoreManager.isSetupDone() ) {
                            StoreManager.purchase(getString(R.string.sku_pro_upgrade),
                                    MainActivity.instance, 4000);
                        }

                        // registrar evento
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle params = new Bundle();
                        params.putString( "response", "yes" );
                        mFirebaseAnalytics.logEvent("ResponseAlertProVersion", params);

                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int e) {

                        // cuando no compro la version pro se muestra un interstitial
                        if (RadarHelper.isProUpgraded() && interstitialAd.isLoaded())
                            interstitialAd.show();

                        // registrar evento
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle params = new Bundle();
                        params.putString( "response", "no" );
                        mFirebaseAnalytics.logEvent("ResponseAlertProVersion", params);
                    }
                })
                .setNeutralButton(R.string.show_pro_version, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int e) {
                        startActivity(new Intent(getContext(), GoProActivity.class));

                        // registrar evento
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle params = new Bundle();
                        params.putString( "response", "see" );
                        mFirebaseAnalytics.logEvent("ResponseAlertProVersion", params);
                    }
                })
                .show();

        // Set as soon as the dialog is shown, whichever button the user later presses.
        GPSTracker.proPromptSuppressed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false, so the touch is not consumed and the normal handling of the view goes on.
        lastTouchTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Alert for which a rating poll should open when the info dialog closes. It is cleared in
     * onDismiss once the poll has been shown.
     */
    Alert dismissedAlert;
    SpeechAlertDialog newAlertDialog;
    RatePollDialog alertPresenter;

    /**
     * Does nothing while the new-alert dialog is open. After the info dialog is shown, it closes
     * any open poll, resets dismissedAlert if the dialog was not already on screen, and remembers
     * the tracker's nearest alert when it is within maxGpsDistance.
     */
    public void showRadarInfo(Alert alert, int startTab, int mode) {
        if( newAlertDialog.isShowing() )
            return;

        // comprobar que no haya ya otro dialogo abierto...
        boolean wasShowing = RadarHelper.alertDialog.isShowing();
        RadarHelper.alertDialog.setOnDismissListener(this);
        RadarHelper.alertDialog.showAlert(alert, startTab, mode);

        if( RadarHelper.alertDialog != null && RadarHelper.alertDialog.isShowing() ) {
            alertPresenter.dismissIfShowing();
            if( !wasShowing )
                dismissedAlert = null;
            GPSTracker tracker = GPSTracker.instance;
            if( tracker.alertDistance <= maxGpsDistance )
                dismissedAlert = tracker.nearestAlert;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == RadarHelper.alertDialog &&
                dismissedAlert != null) {
            alertPresenter.showPoll(dismissedAlert);
            dismissedAlert = null;
        }
    }

    /**
     * Draws the radar view. In 2D it is a top-down set of rings around the user; in 3D it is a
     * perspective view ahead of the user. It reads the outer fragment's lastLocation, nearestRadar
     * and userArrow on each draw.
     */
    private class RadarView extends View {
        int color = Color.BLUE;
        Paint backgroundPaint = new Paint();
        Paint ringPaint;
        Paint userCirclePaint;
        Paint labelPaint;
        Paint arrowPaint;
        float labelSize;  // tamaño texto
        float maxLabelSize;  // tamaño máximo para las etiquetas

        public RadarView(Context context) {
            super(context);
            backgroundPaint.setStyle( Paint.Style.FILL );
            ringPaint = new Paint();
            ringPaint.setStyle( Paint.Style.FILL );
            userCirclePaint = new Paint();
            userCirclePaint.setStyle( Paint.Style.FILL );
            labelPaint = new Paint();
            labelPaint.setTextAlign( Paint.Align.CENTER );
            arrowPaint = new Paint();
            arrowPaint.setStyle( Paint.Style.FILL_AND_STROKE );
            arrowPaint.setStrokeWidth( 16 );
            // Text sizes are converted from dp to pixels: 12 dp for the distance label of the
            // nearest alert in 2D, and up to 30 dp for 3D labels before scaling.
            labelSize = DensityUtils.dpToPx(context, 12);
            maxLabelSize = DensityUtils.dpToPx(context, 30);
            // Starts in day colours; a colour of -1 is opaque white for the mixer.
            setNightColors(false, -1);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // pintar el fondo
            canvas.drawRect( 0, 0, getWidth(), getHeight(), backgroundPaint);
            drawRadars( lastLocation, canvas );
        }

        /**
         * The background is pure black at night and dark gray (0xFF545454) by day. The ring, user
         * circle, label and arrow colours are fixed white shades of different opacity mixed with
         * the given colour.
         */
        public void setNightColors( boolean nightMode, int color ) {

            // radar night/day mode
            this.color = color;
            int background = nightMode ? 0xFF000000 : 0xFF545454;
            int ring = ColorMixer.mix( 0x20FFFFFF, color );
            int userCircle = ColorMixer.mix( 0x40FFFFFF, color );
            int label = ColorMixer.mix( 0xFFFFFFFF, color );
            int arrow = ColorMixer.mix( 0x28FFFFFF, color );
            backgroundPaint.setColor( background );
            ringPaint.setColor( ring );
            userCirclePaint.setColor( userCircle );
            labelPaint.setColor( label );
            arrowPaint.setColor( arrow );

            // refrescar los cambios y volver dibujar todo
            invalidate();
        }

        // ordenar las alertas por distancia (las más lejanas primero)
        private void sortByDistance( final Location location ) {
            RadarDatabase database = RadarDatabase.getInstance();
            Collections.sort( database.radialPois, new Comparator<Alert>(){
                @Override
                public int compare(final Alert o1, final Alert o2) {
                    return compareAlerts(o1, o2);
                }

                public int compareAlerts( Alert alert1, Alert alert2) {

                    // si hay ruta forzar que el más cercano vaya el último
                    if( GPSTracker.alertOnRoute) {
                        if ( alert1 == nearestRadar ) return 1;
                        if ( alert2 == nearestRadar ) return -1;
                    }
                    // The arguments are swapped on purpose to get a descending order: if alert1 is
                    // 500 m away and alert2 is 200 m, the result is positive and alert1 comes
                    // first.
                    return Double.compare(alert2.distanceTo(location), alert1.distanceTo(location));
                }
            });
        }

        private double toRadians( float deg ) {
            return deg * Math.PI / 180;
        }

        /**
         * Places each alert relative to the user. The latitude/longitude offset is rotated by the
         * bearing so that the direction of travel points up, reduced to a unit direction, and then
         * scaled by the real distance in metres. 2D uses a circular scale around the centre; 3D
         * uses a perspective scale ahead of the user.
         */
        private void drawRadars(Location location, Canvas canvas) {
            int width = radarView.getMeasuredWidth(), height = radarView.getMeasuredHeight();
            RadarDatabase database = RadarDatabase.getInstance();

            int x = width/2, y = height/2;

            Settings2 settings2 = Settings2.getInstance();

            // dibujar la zona accesible por el usuario
            double maxDistanceSquare;
            double maxDistance;
            if(settings2.representationSystem == 0 ) {
                // The half-diagonal is the outer radius: an 800x600 view gives x=400, y=300,
                // maxDistance=500 and four rings of radius 500, 375, 250 and 125.
                maxDistance = Math.sqrt(x * x + y * y);
                maxDistanceSquare = maxDistance * maxDistance;
                int paso = ((int)maxDistance) / 4;
                for (int i = 4; i > 0; i--)
                    canvas.drawCircle(x, y, paso * i, ringPaint);
            } else {
                // el radar partirá desde abajo al centro
                maxDistance = Math.sqrt( x*x + height*height );
                maxDistanceSquare = maxDistance * maxDistance;
                int paso = ((int)maxDistance) / 4;
                for (int i = 4; i > 0; i--)
                    canvas.drawCircle(x, y*2, paso * i, ringPaint);
            }

            // dibujar las alertas alrededor
            if( location != null) {

                // calcular ángulo
                float ang = location.getBearing();

                // ordenar todas las alertas según distancia (las más lejanas primero)
                sortByDistance(location);

                // pintar todas las alertas
                for( Alert alert : database.radialPois ) {

                    // proyectar esta alerta en sentido "perpendicular" de la ruta
                    double a = toRadians( (int)ang );
                    double cosa = Math.cos( a );
                    double sina = Math.sin( a );

                    // proyectar el vector 'v # rMatrix'
                    double dx2 = alert.longitude - location.getLongitude();
                    double dy2 = alert.latitude - location.getLatitude();
                    double xp = dx2 * cosa - dy2 * sina;  // componente x perpendicular
                    double yp = dx2 * sina + dy2 * cosa;  // componente y paralela (distancia)
                    double mod = Math.sqrt( xp*xp + yp*yp );
                    // Divides by the length so that only the direction is kept; the real distance
                    // is applied in the next step.
                    xp /= mod;
                    yp /= mod;

                    // escalar la dirección según la distancia (3 km = radio máximo)
                    double dist = alert.distanceTo( location );
                    // 3000 m maps to the outer radius: with maxDistance 500, an alert 1500 m away
                    // lands 250 px from the centre.
                    xp = xp * dist / 3000 * maxDistance;
                    yp = yp * dist / 3000 * maxDistance;

                    if(settings2.representationSystem == 0 ) {
                        double c = xp * xp + yp * yp;

                        // está dentro de radio?
                        if( c <= maxDistanceSquare ) {
                            Bitmap icon = database.getIcon(alert);
                            int cx = (int)(xp + x), cy = (int)(y - yp);

                            // pintar el punto
                            int ofsx = icon.getWidth() / 2;
                            int ofsy = icon.getHeight() / 2;

                            // las alertas inactivas se pintan semitransparentes
                            int alpha = alert.active ? 0xFF : 0x40;
                            labelPaint.setAlpha( alpha );

                            // The icon is drawn with its bottom edge on the projected point, like
                            // a pin; the line and circle below target the middle of the icon.
                            canvas.drawBitmap(icon, cx - ofsx, cy - ofsy*2, labelPaint);

                            // pintar una linea y un círculo transparente
                            // sólo con el radar más cercano
                            if (alert == nearestRadar && GPSTracker.alertOnRoute) {
                                canvas.drawLine(x, y, cx, cy - ofsy, arrowPaint);
                                canvas.drawCircle(cx, cy - ofsy, ofsx*2, userCirclePaint);

                                // leyenda
                                labelPaint.setTextSize(labelSize);
                                canvas.drawText(
                                        database.formatDistance(dist),
                                        cx, cy + ofsy + labelSize, labelPaint);
                            }
                        }
                    } else {
                        // Only alerts ahead of the user (yp > 0) and closer than 5000 m are drawn;
                        // scale runs from 1 at the user down to 0 at 5000 m.
                        if( yp > 0 && dist < 5000 ) {
                            float scale = (float)(1 - dist / 5000);
                            Bitmap bitmap = database.getSmallIcon( alert );
                            double zoomFactor = scale * 0.6;
                            // Icons shrink with distance but never below 20%: at 1000 m the factor
                            // is 0.8*0.6=0.48; at 4500 m it would be 0.06, so it is set to 0.2.
                            if( zoomFactor < 0.2 )
                                zoomFactor = 0.2;
                            int w = (int)(bitmap.getWidth() * zoomFactor);
                            int h = (int)(bitmap.getHeight() * zoomFactor);
                            int ofsx = w / 2;
                            int ofsy = h / 2;
                            int dec = canvas.getWidth() / 3;
                            // Both xp and yp were scaled by the same factor, so xp/yp is the
                            // sideways slope of the unit direction. The height runs linearly up a
                            // third of the view: in a 600 px view, an alert 2500 m away sits at
                            // 300-200*0.5=200.
                            int cx = (int)(xp * dec / yp + x), cy = (int)(y - canvas.getHeight()/3 * dist / 5000);
                            // The highlighted nearest alert is fully opaque; the others fade with
                            // distance down to 20% opacity.
                            float alpha2 = (GPSTracker.alertOnRoute && alert == nearestRadar)  ? 1 : Math.max(0.2f, scale * 0.6f);
                            labelPaint.setAlpha((int)(255*alpha2));
                            canvas.drawBitmap(bitmap, null,
                                    new Rect( cx-ofsx, cy-ofsy, cx+ofsx, cy+ofsy), labelPaint);
                            int txtSize = (int)(maxLabelSize * zoomFactor);
                            labelPaint.setTextSize( txtSize );
                            canvas.drawText(
                                    database.formatDistance( dist ),
                                    cx, cy + ofsy + txtSize, labelPaint);
                        }
                    }
                }
            }

            // The user arrow is drawn only in 2D, at the centre and on top of the alerts.
            if( settings2.representationSystem == 0 )
                canvas.drawBitmap( userArrow,
                        x - userArrow.getWidth()/2,
                        y - userArrow.getHeight()/2,
                        null);
        }
    }

    /**
     * Last camera state, built by cameraUpdateFor and reused by buildCameraUpdate for tilt
     * changes. It stays null until the first call.
     */
    CameraPosition cameraPosition = null;
    /**
     * Night state and style level last applied to the map; applyNightTheme compares new values
     * with these to skip repeated work.
     */
    private boolean nightMode = false;
    private int nightStyleLevel = 0;
    /**
     * Time the light reading first disagreed with nightMode, or 0 when there is no pending switch.
     */
    private long nightSwitchStart = 0;
    /**
     * Starts at the largest float value, so it reads as bright (day) until the sensor gives a
     * value.
     */
    private float lightLevel = Float.MAX_VALUE;
    private Timer lightTimer = null;
    private Sensor lightSensor = null;

    // Gestión del modo automático
    SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // guardar la medida de luminosidad
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                lightLevel = event.values[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Below 8 lux counts as night. The new state must last 4000 ms before it is applied: with
     * checks every second, a change seen at t=0 is applied at the check at t=4 s. A reading that
     * returns to the current state in between resets the wait.
     */
    private void checkLightLevel() {
        boolean newValue = lightLevel < 8;
        if( newValue != nightMode ) {
            // esperar 4 segundos de persistencia de los datos para cambiar el modo noche/día
            long timestamp = System.currentTimeMillis();
            if( nightSwitchStart == 0 ) {
                nightSwitchStart = timestamp;
            }
            float elapsed = timestamp - nightSwitchStart;
            if( elapsed >= 4000 ) {
                nightSwitchStart = 0;
                applyNightFromLight(newValue);
            }
        } else {
            nightSwitchStart = 0;
        }
    }

    /**
     * Looks up the default light sensor only once; while lightSensor is set, further calls do
     * nothing.
     */
    private void startLightSensor() {
        if( lightSensor == null ) {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);

            // registrar el sensor
            registerLightSensor();
        }
    }

    private void stopLightSensor() {
        if (lightSensor != null) {
            // parar el sensor
            unregisterLightSensor();
            // Clearing the sensor is what stops onResume() from registering it again.
            // unregisterLightSensor alone keeps it for the next registerLightSensor.
            lightSensor = null;
        }
    }

    /**
     * Unregisters the listener and cancels the check timer but keeps lightSensor, so a later
     * registerLightSensor can start it again.
     */
    private void unregisterLightSensor() {
        if (lightSensor != null) {
            // parar el sensor
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(lightListener, lightSensor);

            // cancelar timer
            if( lightTimer !=null ) {
                lightTimer.cancel();
                lightTimer = null;
            }
        }
    }

    /**
     * The listener gets readings at the normal sensor rate, and a separate timer runs
     * checkLightLevel once a second after a one-second delay.
     */
    private void registerLightSensor() {
        if( lightSensor !=null ) {
            // registrar sensor
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

            // instalar un timer para los chequeos
            if( lightTimer == null ) {
                lightTimer = new Timer();
                lightTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread cannot touch views, so each check runs on the
                        // activity's UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkLightLevel();
                            }
                        });
                    }
                }, 1000, 1000);
            }
        }
    }

    /**
     * One callout view with its labels, reused for every marker's info window.
     */
    private View calloutView;
    private TextView calloutTypeLabel;
    private ReliabilityBarView calloutReliabilityBar;
    private TextView calloutAddressLabel;
    private TextView calloutTextLabel;

    /**
     * Inflated on first use and kept afterwards; later calls only return with the existing views.
     */
    private void inflateCallout() {
        if( calloutView == null ) {
            calloutView = LayoutInflater.from(getActivity()).inflate( R.layout.alert_callout, null, false );
            calloutTypeLabel = (TextView)calloutView.findViewById( R.id.calloutTypeLabel );
            calloutReliabilityBar = (ReliabilityBarView)calloutView.findViewById( R.id.calloutReliabilityBarView );
            calloutAddressLabel = (TextView)calloutView.findViewById( R.id.calloutAddressLabel );
            calloutTextLabel = (TextView)calloutView.findViewById( R.id.calloutTextLabel );
        }
    }


    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = null;
        Object o = marker.getTag();
        if( o instanceof Alert ) {
            inflateCallout();
            view = calloutView;
            Alert alert = (Alert)o;
            if( alert != null) {
                int reliability = alert.distanceBand;
                // A distanceBand of 0 is treated as 1, so the colour lookup reads colorSteps[0]
                // instead of index -1.
                if( reliability == 0 )
                    reliability = 1;
                int color = RadarDatabase.colorSteps[reliability-1];
                calloutTypeLabel.setText(alert.getName());
                Drawable drawable = calloutTypeLabel.getBackground().getCurrent();
                drawable.setColorFilter( color, PorterDuff.Mode.MULTIPLY );
                calloutReliabilityBar.setReliabilityLevel( reliability );
                calloutAddressLabel.setText(alert.label);
                // Alerts of type 11 show their details text; every other type shows its title.
                String details = alert.type != 11 ? alert.getTitle() : alert.details;
                calloutTextLabel.setText( details );
            }
        }
        return view;
    }
}

/*
 * Binds the Settings2 singleton to a support-library preference screen and reacts to the user's
 * edits. refreshSettings is the single entry for filling the screen: the UPDATE_ALL bit
 * re-inflates the XML and applies feature locks, and the UPDATE_DATA bit copies stored values into
 * the widgets, rebuilding country-dependent lists only when the map country changed. While the
 * fragment is resumed, every shared-preference change runs saveSettings, which reads all widgets
 * back into Settings2 and persists them, and then applies a side effect for that key. Country
 * changes and database updates go through RadarHelper.checkForUpdates, then downloadDatabase, then
 * reloadAfterDataChange. The static instance lets a download handler that outlives the fragment
 * reload it. The fields refreshFlags and gpsRefreshPending hold work deferred to the next show or
 * hide.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarType;
import com.bridemex.radarbot.ui.CountrySelectionDialog;
import com.bridemex.ui.Toaster;

import java.io.File;

public class SettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set in onCreate(Bundle) and cleared in onDestroy(). The database download handler reloads through this
     * field only while it is non-null, since the handler can outlive the fragment.
     */
    public static SettingsFragment instance = null;

    // Datos
    String lastCountry;
    /**
     * Pending refresh bits (UPDATE_ALL, UPDATE_DATA) gathered while hidden. onFragmentShow
     * consumes them and resets them to 0.
     */
    int refreshFlags;
    /**
     * Set by flagGpsRefresh after a map or radar-filter change. onFragmentHide consumes it once,
     * clearing the tracker's firstFix, and then resets it to false.
     */
    private boolean gpsRefreshPending;

    // Valores & Nombres Preferencias
    String[] screenModeNames;
    String[] systemNames;

    // Preferencias
    SwitchPreferenceCompat backgroundGpsPref;
    /**
     * This field, backgroundGpsPref above and the handles below are looked up by key in
     * initPreferences and are replaced on every re-inflation, so they are only usable after
     * refreshSettings(UPDATE_ALL) has run at least once.
     */
    Preference mapCountryPref;
    SwitchPreferenceCompat mapPref;
    ListPreference displaySystemPref;
    ListPreference screenModePref;
    Preference updateDatabasePref;
    Preference resetPref;
    SwitchPreferenceCompat headingAlertsPref;
    SwitchPreferenceCompat voiceAlertsPref;
    SwitchPreferenceCompat soundAlertsPref;
    SwitchPreferenceCompat vibratorAlertsPref;
    ListPreference alertDistancePref;
    ListPreference permanentAlertDistancePref;
    SwitchPreferenceCompat overSpeedAlertPref;
    SwitchPreferenceCompat muteCallAlertPref;
    SwitchPreferenceCompat gpsLostAlertPref;
    ListPreference userSpeedLimitPref;
    SwitchPreferenceCompat userSpeedLimitWarningPref;
    ListPreference soundOutputPref;
    Preference recommendPref;
    Preference ratePref;
    Preference facebookPref;
    SwitchPreferenceCompat overlayPref;
    ListPreference nightModePref;
    ColorPreferenceCompat nightModeColorPref;
    SwitchPreferenceCompat trafficPref;
    SwitchPreferenceCompat countryAutoPref;
    SwitchPreferenceCompat updateAutoPref;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published so the database download handler can reach the live fragment; onDestroy clears
        // it again.
        instance = this;

        // Feature-change broadcasts are received from creation until onDestroy, even while the
        // fragment is hidden or paused, so featureReceiver has to handle the hidden case itself.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                featureReceiver, new IntentFilter("AppFeatureValueChangedMessage"));
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so a download that finishes afterwards skips
        // reloadAfterDataChange on this fragment.
        instance = null;

        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(featureReceiver);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Discards any deferred flags, since the full rebuild below covers them; UPDATE_ALL also
        // implies a data update inside refreshSettings.
        refreshFlags = 0;
        refreshSettings(UPDATE_ALL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The shared-preference listener is only active between onResume() and onPause().
        unregisterPrefListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is attached only while resumed, so preference writes made while paused
        // never reach saveSettings.
        registerPrefListener();
    }

    //----[Fragment Events Methods]-----//--------------------

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        // Each show re-reads the stored values. A flag left by a broadcast or a pro upgrade is
        // merged in, for example UPDATE_ALL (1) | UPDATE_DATA (2) = 3, which triggers a full
        // rebuild. The flags are then reset to 0.
        refreshFlags |= UPDATE_DATA;
        refreshSettings(refreshFlags);
        refreshFlags = 0;
    }

    @Override
    public void onFragmentHide() {
        super.onFragmentHide();
        // The tracker's first fix is cleared at most once per visit, on leaving the screen, no
        // matter how many map or filter changes were made while it was shown.
        if (gpsRefreshPending && GPSTracker.instance != null)
            GPSTracker.instance.firstFix = false;
        gpsRefreshPending = false;
    }

    //----[Preference Methods]-----//--------------------

    private void registerPrefListener() {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPrefListener() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    void pushSettingsToUi() {
        // Copies only six values into their widgets and leaves summaries and lists alone.
        // setValueIndex expects each stored index to lie within the entries already present.
        Settings2 settings = Settings2.getInstance();

        backgroundGpsPref.setChecked(settings.backgroundGps);
        mapPref.setChecked(settings.showMap);
        displaySystemPref.setValueIndex(settings.representationSystem);
        screenModePref.setValueIndex(settings.getScreenMode());
        trafficPref.setChecked(settings.showTraffic);
        nightModePref.setValueIndex(settings.nightMode);
    }

    void checkLockByKey(String key) {
        checkLock(findPreference(key));
    }

    void checkLock(Preference preference) {
        lockPreferenceIfNeeded(preference, null);
    }

    void lockPreferenceIfNeeded(Preference preference, String setting) {
        // Without a feature name, the lock follows RadarHelper.isProUpgraded() as written: a true
        // result locks. With a name, the preference is locked when AppFeatures reports that
        // feature disabled.
        boolean shouldLock = setting == null ? RadarHelper.isProUpgraded() : !AppFeatures.isFeatureEnabled(getContext(), setting);
        if (!shouldLock)
            return;

        // A locked preference is either hidden, depending on remote config, or re-keyed to
        // "key_locked" with the lock widget, so that onPreferenceTreeClick sends its clicks to
        // GoProActivity instead of the original action.
        if (RemoteConfig.shouldHideLockedOptions()) {
            preference.setVisible(false);
        } else {
            preference.setKey("key_locked");
            preference.setWidgetLayoutResource(R.layout.locked_widget);
        }
    }

    /**
     * Bit flags for refreshSettings and refreshFlags; they can be OR-ed together.
     */
    private static final int UPDATE_ALL = 1;
    private static final int UPDATE_DATA = 2;

    void refreshSettings(final int refreshFlags) {
        // Detectar cambio de pais
        String currentCountry = Settings2.getMapCountry();
        // The first call, when lastCountry is still null, counts as a change. For example, going
        // from "DE" to "FR" makes countryChanged true, which rebuilds the distance, speed and
        // radar lists.
        boolean countryChanged = lastCountry == null || !lastCountry.equals(currentCountry);
        lastCountry = currentCountry;

        int updateFlags = refreshFlags;
        boolean useCountry = countryChanged;

        // Reiniciar preferencias
        if ((refreshFlags & UPDATE_ALL) != 0) {
            // 0xFFFF sets every bit, including UPDATE_DATA, so a re-inflation is always followed
            // by a country-aware data pass. Freshly inflated lists have no generated entries and
            // the radar category is empty until that pass fills them.
            updateFlags = 0xFFFF;
            useCountry = true;
            initPreferences();
        }

        // Actualizar preferencias
        if ((updateFlags & UPDATE_DATA) != 0) {
            updateSettings(useCountry);
        }
    }

    /** Reinicia las preferencias. Usado al iniciar el fragment para obtener los objetos de las preferencias */
    private void initPreferences() {
        // Passing a null root key replaces the whole screen. Every handle must be looked up again,
        // and each cast throws ClassCastException if the XML declares a different type for that
        // key.
        Log.d(TAG, "init_settings()");

        setPreferencesFromResource(R.xml.settings, null);
        backgroundGpsPref = (SwitchPreferenceCompat) findPreference("key_background_gps");
        mapCountryPref = findPreference("key_map_country");
        mapPref = (SwitchPreferenceCompat) findPreference("key_mapa");
        displaySystemPref = (ListPreference) findPreference("key_sistema_visualizacion");
        screenModePref = (ListPreference) findPreference("key_modo_pantalla");
        updateDatabasePref = findPreference("key_update_database");
        resetPref = findPreference("key_reset");
        headingAlertsPref = (SwitchPreferenceCompat) findPreference("key_avisos_sentido_marcha");
        voiceAlertsPref = (SwitchPreferenceCompat) findPreference("key_avisos_voz");
        soundAlertsPref = (SwitchPreferenceCompat) findPreference("key_avisos_sonoros");
        vibratorAlertsPref = (SwitchPreferenceCompat) findPreference("key_avisos_vibrador");
        alertDistancePref = (ListPreference) findPreference("key_dist_aviso1");
        permanentAlertDistancePref = (ListPreference) findPreference("key_dist_aviso_permanente");
        overSpeedAlertPref = (SwitchPreferenceCompat) findPreference("key_avisos_superar_limite");
        muteCallAlertPref = (SwitchPreferenceCompat) findPreference("key_avisos_silenciar_llamada");
        gpsLostAlertPref = (SwitchPreferenceCompat) findPreference("key_avisos_perdida_gps");
        userSpeedLimitPref = (ListPreference) findPreference("key_user_speeed_limit");
        userSpeedLimitWarningPref = (SwitchPreferenceCompat) findPreference("key_user_speeed_limit_warning");
        soundOutputPref = (ListPreference) findPreference("key_salida_sonido");
        recommendPref = findPreference("key_recomendar");
        facebookPref = findPreference("key_siguenos_fb");
        ratePref = findPreference("key_puntuanos");
        overlayPref = (SwitchPreferenceCompat) findPreference("key_show_overlay");
        nightModePref = (ListPreference) findPreference("key_settings_night_mode");
        nightModeColorPref = (ColorPreferenceCompat) findPreference("key_settings_night_mode_color");
        trafficPref = (SwitchPreferenceCompat) findPreference("key_settings_traffic");
        countryAutoPref = (SwitchPreferenceCompat) findPreference("key_settings_country_change_auto");
        updateAutoPref = (SwitchPreferenceCompat) findPreference("key_settings_update_auto");

        // Bloquear opciones si no tiene la version premium
        lockPreferenceIfNeeded(overlayPref, "gift_background_alerts");
        // When night themes are not enabled, the real color picker is hidden and the free
        // placeholder gets the lock treatment; otherwise the placeholder is hidden.
        // setPreferenceEnabled(false) hides a preference rather than disabling it.
        if (!AppFeatures.isFeatureEnabled(getContext(), "gift_night_themes")) {
            nightModeColorPref.setVisible(false);
            checkLockByKey("key_settings_night_mode_color_free");
        } else {
            setPreferenceEnabled("key_settings_night_mode_color_free", false);
        }
        // The "key_buy_group" category below is shown or hidden according to isProUpgraded(),
        // hiding its children as well.
        lockPreferenceIfNeeded(updateAutoPref, "gift_free_updates");

        // Establecer si se muestra o no el grupo buy
        setPreferenceEnabled("key_buy_group", RadarHelper.isProUpgraded());
    }

    /** Actualiza el estado y los valores de las preferencias */
    private void updateSettings(boolean useCountry) {
        // Called with useCountry true after a rebuild or a country change. Switches and index
        // selections are always refreshed, while generated list entries and the radar category are
        // rebuilt only when useCountry is true.
        Log.d(TAG, "update_settings( " + String.valueOf(useCountry) + " )");

        //--- Settings ---
        RadarDatabase db = RadarDatabase.getInstance();
        Settings2 settings = Settings2.getInstance();

        // Cargar preferencias
        systemNames = getResources().getStringArray(R.array.sistemas_v);
        screenModeNames = getResources().getStringArray(R.array.modos_pantalla);

        // - Actualizar los summarys a partir de las preferencias guardadas -
        backgroundGpsPref.setChecked(settings.backgroundGps);

        // The summary shows the readable name of the stored country code.
        mapCountryPref.setSummary(RadarHelper.getCountryName(Settings2.getMapCountry()));

        mapPref.setChecked(settings.showMap);

        displaySystemPref.setValueIndex(settings.representationSystem);

        screenModePref.setValueIndex(settings.getScreenMode());

        // The summary shows the version text of the currently loaded database; the download
        // handler updates it again after a successful update.
        updateDatabasePref.setSummary(db.getVersionText());

        headingAlertsPref.setChecked(settings.radarsMyWay);

        voiceAlertsPref.setChecked(settings.voiceAlerts);;
        soundAlertsPref.setChecked(settings.soundAlerts);
        vibratorAlertsPref.setChecked(settings.vibrateAlert);

        // Distancia avisos
        if (useCountry) {
            // Entry values are the positions themselves ("0", "1", …), so the stored value is an
            // index, which getSelectedIndex reads back. For example, with initialDistances {0,
            // 300, 500} the entries are [variable label, "300 <unit>", "500 <unit>"] and the
            // values are ["0", "1", "2"]. Position 0 always shows the variable-distance label and
            // ignores its number.
            String[] distances = new String[Settings2.initialDistances.length];
            String[] values = new String[Settings2.initialDistances.length];
            for (int i = 0; i < Settings2.initialDistances.length; i++) {
                int dist = Settings2.initialDistances[i];
                distances[i] = i == 0 ? getString(R.string.dist_aviso_variable) : StringUtils.format("%d %s", dist, db.getSubunitDistanceUnit());
                values[i] = String.valueOf(i);
            }
            alertDistancePref.setEntries(distances);
            alertDistancePref.setEntryValues(values);
        }
        // This runs even when useCountry is false and relies on the entries built on an earlier
        // pass. An index beyond them cannot be selected.
        alertDistancePref.setValueIndex(settings.initialAlertDistance);

        // Distancia avisos
        if (useCountry) {
            // Same construction for the permanent-alert distances: index 0 is the variable label,
            // the other positions show a distance plus the database's subunit, and each value is
            // its own position.
            String[] distances = new String[Settings2.permanentDistances.length];
            String[] values = new String[Settings2.permanentDistances.length];
            for (int i = 0; i < Settings2.permanentDistances.length; i++) {
                int dist = Settings2.permanentDistances[i];
                distances[i] = i == 0 ? getString(R.string.dist_aviso_variable) : StringUtils.format("%d %s", dist, db.getSubunitDistanceUnit());
                values[i] = String.valueOf(i);
            }
            permanentAlertDistancePref.setEntries(distances);
            permanentAlertDistancePref.setEntryValues(values);
        }
        permanentAlertDistancePref.setValueIndex(settings.permanentAlertDistance);

        overSpeedAlertPref.setChecked(settings.speedAlert);
        muteCallAlertPref.setChecked(settings.silenceCalls);
        gpsLostAlertPref.setChecked(settings.gpsOffAlert);

        // Velocidad Usuario
        if (useCountry) {
            // Speed entries use the database's speed unit. Position 0 means no user limit,
            // whatever number speedLimits[0] holds.
            String[] values = new String[Settings2.speedLimits.length];
            String[] speeds = new String[Settings2.speedLimits.length];
            for (int i = 0; i < Settings2.speedLimits.length; i++) {
                int speed = Settings2.speedLimits[i];
                speeds[i] = i == 0 ? getString(R.string.user_speed_limit_none)
                        : StringUtils.format("%d %s", speed, db.getSpeedUnit());
                values[i] = String.valueOf(i);
            }
            userSpeedLimitPref.setEntries(speeds);
            userSpeedLimitPref.setEntryValues(values);
        }
        userSpeedLimitPref.setValueIndex(settings.speedAlertLimit);
        // Whether the warning is on is stored separately from the limit index chosen above.
        userSpeedLimitWarningPref.setChecked(settings.fixedSpeedAlert);

        // Salida de Sonido
        soundOutputPref.setValueIndex(settings.soundOutput);

        // Preferencia Activar Radares
        if (useCountry) {
            // The radar-type category is rebuilt only on a country change or a full rebuild,
            // because its items depend on the database's radarTypes and on the feature state.
            final Context context = getActivity();
            PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceManager().findPreference("key_radares_activos");

            // Tema con el estilo correcto
            TypedValue themeValue = new TypedValue();
            // Items created in code need the resolved preferenceTheme context to be styled like
            // the inflated ones; the resolved resource id becomes the wrapper's theme.
            context.getTheme().resolveAttribute(R.attr.preferenceTheme, themeValue, true);
            final Context contextThemeWrapper = new ContextThemeWrapper(context, themeValue.resourceId);

            // Emptied first, so repeated rebuilds do not add duplicate items.
            prefCategory.removeAll();
            String[] iconos = getResources().getStringArray(R.array.settings_radar_icon);
            String[] nombres = getResources().getStringArray(R.array.settings_radar_name);
            for( RadarType tipo : RadarDatabase.radarTypes ) {
                // Type id 0 never gets an item, and onProUpgradeMessage keeps its filter off.
                if( tipo.typeId == 0 )
                    continue;

                // The name and icon arrays are indexed by typeId, so they need an entry for every
                // id in radarTypes.
                String label = nombres[tipo.typeId];
                int lockType = 0;
                // When isFeatureEnabled returns true, lockType stays 0 and the item is shown with
                // the lock widget. Otherwise ids 1 and 2 become 2, a link to a sub-screen, and
                // every other id becomes 1, an on/off switch.
                if( !RadarHelper.isFeatureEnabled(tipo.typeId))
                    lockType = (tipo.typeId == 2 || tipo.typeId == 1) ? 2 : 1;

                Preference pref;
                if( lockType == 1 ) {
                    SwitchPreferenceCompat cb = new SwitchPreferenceCompat(contextThemeWrapper);
                    // The typeId is carried in the key suffix, which onPreferenceTreeClick parses
                    // back; "key_chk_radar_5" stands for type 5.
                    cb.setKey("key_chk_radar_" + tipo.typeId);
                    cb.setTitle(label);
                    // The switch starts from the stored filter flag for this type.
                    cb.setChecked(settings.filterEnabled[tipo.typeId]);
                    pref = cb;
                } else if( lockType == 0 ) {
                    pref = new Preference(contextThemeWrapper);
                    // This shares the "key_locked" key with locked inflated preferences, so a
                    // click opens GoProActivity.
                    pref.setKey("key_locked");
                    pref.setTitle(label);
                    pref.setWidgetLayoutResource( R.layout.locked_widget );
                } else {
                    pref = new Preference(contextThemeWrapper);
                    // Id 2 maps to "key_screen_fijos" and id 1 to "key_screen_camuflados". Each
                    // opens SpeedCameraSettingsFragment with the same id.
                    pref.setKey(tipo.typeId == 2 ? "key_screen_fijos" : "key_screen_camuflados");
                    pref.setTitle(label);
                    pref.setWidgetLayoutResource( R.layout.right_arrow_widget );
                }
                // Icono
                pref.setIcon(RadarApp.getInstance().getDrawableByName(iconos[tipo.typeId]));
                // The icon set above is looked up by drawable name through RadarApp.
                prefCategory.addPreference(pref);
            }
        }

        overlayPref.setChecked(settings.showOverlay);
        nightModePref.setValueIndex(settings.nightMode);
        nightModeColorPref.setValue(RadarHelper.getNightModeColor(settings.nightModeColor));
        trafficPref.setChecked(settings.showTraffic);
        countryAutoPref.setChecked(settings.countryChangeAuto);
        // After these writes, the gas group below is shown only when RadarHelper.lastCountry is
        // non-null, the same test openGasLink uses. That check runs only on a country-aware pass.
        updateAutoPref.setChecked(settings.updateAuto);

        // Mostrar/Ocultar enlace
        if( useCountry )
            setPreferenceEnabled("key_gas_group", RadarHelper.lastCountry != null);
    }

    /**
     * This hides rather than disables, and an unknown key is ignored. For a category, each child
     * is hidden or shown as well as the category itself.
     */
    void setPreferenceEnabled(String key, boolean enable) {
        Preference pref = findPreference(key);
        if( pref == null )
            return;
        if( pref instanceof PreferenceCategory ) {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for(int i = cat.getPreferenceCount() - 1; i >= 0; i-- )
                cat.getPreference(i).setVisible(enable);
        }
        pref.setVisible(enable);
    }

    /**
     * Every widget is read back into Settings2 on each call, so one change rewrites the entire
     * settings object before save() persists it. The preference handles must already be set by
     * initPreferences.
     */
    void saveSettings() {
        //--- Settings ---
        Settings2 settings = Settings2.getInstance();

        settings.backgroundGps = backgroundGpsPref.isChecked();
        settings.showMap = mapPref.isChecked();

        // List values are positions, as built in updateSettings, so they go through
        // getSelectedIndex, which falls back to 0 for an unknown value.
        settings.representationSystem = getSelectedIndex(displaySystemPref, 0);
        settings.screenMode = getSelectedIndex(screenModePref, 0);
        settings.radarsMyWay = headingAlertsPref.isChecked();

        settings.voiceAlerts = voiceAlertsPref.isChecked();
        settings.soundAlerts = soundAlertsPref.isChecked();
        settings.vibrateAlert = vibratorAlertsPref.isChecked();
        settings.initialAlertDistance = getSelectedIndex(alertDistancePref, 0);
        settings.permanentAlertDistance = getSelectedIndex(permanentAlertDistancePref, 0);
        settings.speedAlert = overSpeedAlertPref.isChecked();
        settings.silenceCalls = muteCallAlertPref.isChecked();
        settings.gpsOffAlert = gpsLostAlertPref.isChecked();
        settings.speedAlertLimit = getSelectedIndex(userSpeedLimitPref, 0);
        settings.fixedSpeedAlert = userSpeedLimitWarningPref.isChecked();

        // These two lists are parsed directly as integers: a null or non-numeric value throws
        // NumberFormatException instead of falling back.
        settings.soundOutput = Integer.valueOf(soundOutputPref.getValue());
        settings.showOverlay = overlayPref.isChecked();
        settings.nightMode = Integer.valueOf(nightModePref.getValue());
        // The chosen color is converted back into the index form that updateSettings passes to
        // getNightModeColor.
        settings.nightModeColor = RadarHelper.getNightModeIndex(nightModeColorPref.getValue());
        settings.showTraffic = trafficPref.isChecked();
        settings.countryChangeAuto = countryAutoPref.isChecked();
        settings.updateAuto = updateAutoPref.isChecked();

        settings.save();
    }

    /** Indice del valor seleccionado; si no es valido, reporta el error y devuelve defcase */
    private int getSelectedIndex(ListPreference list, int defcase) {
        // findIndexOfValue returns -1 when the current value is not among the entry values. For
        // example, value "7" in a list of five entries is reported and replaced by defcase. The
        // reported message therefore always shows -1, not the bad value.
        int dropdownIndex = list.findIndexOfValue(list.getValue());
        if( dropdownIndex == -1) {
            CrashReporter.reportSettingsError(getContext(), new Exception("Invalid ListPreference value: " + dropdownIndex));
            dropdownIndex = defcase;
        }
        return dropdownIndex;
    }

    //------------------------------------------------//
    //----[ Preference Tree Click ]--
    //------------------------------------------------//

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // Clicks are routed by key. Only "key_locked" consumes the click; every other path,
        // matched or not, also reaches the superclass handler.
        final String key = preference.getKey();
        if( key != null )
            Log.d( "PREF", "onPreferenceTreeClick: " + key );

        if( key != null ) {
            if (key.equals("key_update_database")) {
                // Checks with CHECK_TOAST; only an UPDATEABLE result continues. Settings are saved
                // first, then downloadDatabase runs through runIfUnlocked, which may not run it at
                // all.
                RadarHelper.checkForUpdates(new RadarHelper.StatusCallback() {
                    @Override
                    public void onResult(int result) {
                        // Only UPDATEABLE leads to a download. Settings are saved before it starts.
                        if (result == RadarHelper.StatusCallback.UPDATEABLE) {
                            saveSettings();
                            RadarHelper.runIfUnlocked(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDatabase();
                                }
                            });
                        }
                    }
                }, RadarHelper.CHECK_TOAST);
            } else if (key.equals("key_reset")) {
                showResetDialog();
            } else if (key.equals("key_recomendar")) {
                shareApp();
            } else if (key.equals("key_siguenos_fb")) {
                openFacebook();
            } else if (key.equals("key_puntuanos")) {
                rateApp();
            } else if (key.equals("key_gas")) {
                openGasLink();
            } else if (key.equals("key_map_country")) {
                // The index the dialog reports is looked up in getCountries(), and only a finished
                // selection changes the country.
                RadarHelper.showCountryPicker(new CountrySelectionDialog.SelectionListener() {
                    @Override
                    public void onSelectionChanged(int i, boolean done) {
                        if (done) {
                            String countryCode = RadarHelper.getCountries()[i].code;
                            changeCountry(countryCode);
                        }
                    }
                });
            } else if (key.equals("key_fullversion")) {
                startActivity(new Intent(getContext(), GoProActivity.class));
            } else if( key.equals("key_locked") ) {
                // Returning true here stops the superclass from handling the click of a locked
                // item.
                startActivity(new Intent(getContext(), GoProActivity.class));
                return true;
            } else if( key.equals("key_screen_fijos")) {
                // Pushed on the host navigation fragment so that back returns to this screen.
                getHostFragment().pushFragment(SpeedCameraSettingsFragment.newInstance(2));
            } else if( key.equals("key_screen_camuflados")) {
                getHostFragment().pushFragment(SpeedCameraSettingsFragment.newInstance(1));
                // The filter screen is pushed and the explanatory dialog is shown over it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.mobile_radar_filters_explain)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();

            } else if (key.startsWith("key_chk_radar_")) {
                SwitchPreferenceCompat chk = (SwitchPreferenceCompat) preference;
                // The type id is parsed from the key suffix, so "key_chk_radar_11" updates
                // filterEnabled[11]. That id also refreshes the main banner. The tracker is
                // flagged for a refresh on hide and the settings are saved at once.
                int id = Integer.valueOf(key.substring("key_chk_radar_".length()));
                Settings2.getInstance().filterEnabled[id] = chk.isChecked();
                flagGpsRefresh();
                if (id == 11)
                    MainActivity.refreshBanner();
                Settings2.getInstance().save();

            } else if (key.equals("key_prueba_sonido")) {
                // Analytics
                FirebaseAnalytics f = FirebaseAnalytics.getInstance(getContext());
                // The analytics instance is null-checked before use, as in the other tracked
                // actions.
                if (f != null)
                    f.logEvent("sound_test", null);

                // The test message is spoken only when a tracker instance exists; otherwise the
                // click does nothing else.
                if (GPSTracker.instance != null)
                    GPSTracker.instance.speakMessage(getString(R.string.sound_test_message));
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    //----[OnSharedPreferencesChangeListener Implementacion ]-----//--------------

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // saveSettings runs before the per-key branch, so every branch below reads values that
        // already include this change from Settings2.
        Log.d("PREF", "onSharedPreferenceChanged: " + key);

        saveSettings();
        Settings2 settings = Settings2.getInstance();

        if (key.equals("key_modo_pantalla")) {
            RadarHelper.setKeepScreenOn(settings.screenMode);
        } else if( key.equals("key_mapa") ) {
            flagGpsRefresh();
        } else if (key.equals("key_show_overlay")) {
            // With overlay permission the tracker's background alerts are refreshed. Without it,
            // and only when the user has just turned the option on, a dialog offers the system
            // permission screen.
            if (RadarHelper.canDrawOverlay()) {
                if (GPSTracker.instance != null)
                    GPSTracker.instance.updateBackgroundAlerts();
            } else if (settings.showOverlay) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.permision_warning)
                        .setMessage(R.string.overlay_permission_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The switch stays on while the user goes to the system permission
                                // screen.
                                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unchecking the switch triggers this listener again with
                                // showOverlay false, so no second dialog appears.
                                overlayPref.setChecked(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back also reverts the switch, in the
                                // same way as cancel.
                                overlayPref.setChecked(false);
                            }
                        })
                        .create().show();
            }
        } else if (key.equals("key_salida_sonido")) {
            RadarHelper.setAlertVolumeToMax();
        } else if (key.equals("key_settings_traffic")) {
            RadarFragment.updateTraffic(settings.showTraffic);
        } else if (key.equals("key_settings_night_mode")) {
            // Both the mode and the color keys send the same night index; the color is read from
            // Settings2 inside the map fragment.
            RadarFragment.updateNightIndex(settings.nightMode);
        } else if (key.equals("key_settings_night_mode_color")) {
            RadarFragment.updateNightIndex(settings.nightMode);
        } else if (key.equals("key_settings_country_change_auto") && settings.countryChangeAuto) {
            String country = RadarHelper.getCountryFromLocation(getContext());
            changeCountry(country);
        }
    }

    // -----[ Database Download code ]--------------------------

    void downloadDatabase() {
        // The download runs only when an active BaseActivity exists. The Handler is created with
        // the calling thread's Looper, so that thread needs one, and results are handled there.
        BaseActivity activity = BaseActivity.current();
        if (activity != null && BaseActivity.isActive(activity)) {
            Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // Toasts use the application context, since the activity may be gone when the
                    // result arrives.
                    Context context = RadarApp.getAppContext();
                    // UPDATED, CANCELED and ERROR map to the success, cancel and error toasts. Any
                    // other value only runs the checks below.
                    switch (msg.what) {
                        case RadarHelper.ResultCallback.UPDATED: {
                            Toaster.makeText(context, context.getString(R.string.bb_down_ok), Toast.LENGTH_SHORT).show();

                            // Actualizar texto version
                            updateDatabasePref.setSummary(RadarDatabase.getInstance().getVersionText());
                            break;
                        }
                        case RadarHelper.ResultCallback.CANCELED:
                            Toaster.makeText(context, context.getString(R.string.bb_down_cancel), Toast.LENGTH_SHORT).show();
                            break;
                        case RadarHelper.ResultCallback.ERROR:
                            Toaster.makeText(context, context.getString(R.string.bb_down_err), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The path is the plain concatenation of the directory and the current file
                    // name. If no file exists after the attempt, checkDatabase runs whatever the
                    // result code was.
                    if (!new File(RadarHelper.databaseDir + RadarDatabase.getCurrentDbFileName()).exists())
                        RadarDatabase.checkDatabase();

                    // The fragment is reached through the static field, since this handler can
                    // outlive it; no reload happens if it has been destroyed.
                    if (instance != null)
                        instance.reloadAfterDataChange();
                }
            };
            new DatabaseDownloadTask(BaseActivity.current(), h).execute();

        } else {
            // No download without an active screen: the tracker goes on with what is stored.
            RadarDatabase.checkDatabase();
            // This fallback still runs checkDatabase and the reload, so the tracker paused by
            // changeCountry resumes.
            reloadAfterDataChange();
        }
    }


    // -----[ Actions ]--------------------------

    void showResetDialog() {
        // The dialog is not cancelable, so only Yes or No closes it.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(getString(R.string.reset_confirm)).setCancelable(false)
                .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Resetear valores
                        unregisterPrefListener();
                        Settings2.getInstance().resetAll();
                        refreshSettings(UPDATE_ALL);
                        MainActivity.refreshBanner();
                        registerPrefListener();

                        // Keep-screen-on is reapplied from the reset screen mode, because the
                        // listener that normally does so was detached.
                        RadarHelper.setKeepScreenOn(Settings2.getInstance().screenMode);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Titulo dialogo
        adb.setTitle(getString(R.string.settings_reset));
        adb.create().show();
    }

    void shareApp() {
        // Analytics
        FirebaseAnalytics f = FirebaseAnalytics.getInstance(getContext());
        if (f != null)
            f.logEvent("share_app", null);

        // Usuario quiere recomendar la aplicacion
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subj));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.mail_body));
        // ACTION_SEND is shown through a chooser with the subject and body strings as extras.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.seleccion_app_mail)));
    }

    void rateApp() {
        // Analytics
        FirebaseAnalytics f = FirebaseAnalytics.getInstance(getContext());
        if (f != null)
            f.logEvent("rate_us", null);

        // A market URI built from this app's package name opens its store page.
        String url = "market://details?id=" + RadarApp.getInstance().getPackageName();
        Log.d("URL rate us", url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    void openFacebook() {
        // Analytics
        FirebaseAnalytics f = FirebaseAnalytics.getInstance(getContext());
        if (f != null)
            f.logEvent("follow_facebook", null);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_url)));
        startActivity(browserIntent);
    }

    void openGasLink() {
        // RadarHelper.lastCountry is opened as a URI as it stands; nothing happens when it is
        // null.
        if( RadarHelper.lastCountry != null ) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RadarHelper.lastCountry));
            startActivity(browserIntent);
        }
    }

    // -----[ NEW  ]--------------------------

    void changeCountry(final String countryCode) {
        // The call is ignored for null, for the current country and for a code with no country
        // index. Order matters: the tracker is paused and reset before the country is switched in
        // both Settings2 and RadarDatabase.
        if (countryCode != null && !Settings2.getMapCountry().equals(countryCode)) {
            if (RadarHelper.getCountryIndex(countryCode) == -1)
                return;

            if (GPSTracker.instance != null) {
                GPSTracker.instance.pauseUpdates();
                GPSTracker.instance.resetState();
            }

            Settings2.setMapCountry(countryCode);
            RadarDatabase.setCountry(countryCode);

            // Si no es gratuita y existe la base de datos, no actualizar
            if (AppFeatures.isFeatureEnabled(getContext(), "gift_free_updates") || !RadarDatabase.dbExists()) {
                // Reached when gift_free_updates is enabled or no database exists for the new
                // country. The database directory is created before checking for updates.
                File f = new File(RadarHelper.databaseDir);
                if (!f.exists())
                    //noinspection ResultOfMethodCallIgnored
                    f.mkdirs();

                // Both flags are combined. An UPDATEABLE result downloads; any other result loads
                // what is stored and reloads, which resumes the tracker.
                RadarHelper.checkForUpdates(new RadarHelper.StatusCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == RadarHelper.StatusCallback.UPDATEABLE) {
                            // Descargar la actualizacion o la base de datos
                            downloadDatabase();
                        } else {
                            RadarDatabase.checkDatabase();
                            reloadAfterDataChange();
                        }

                    }
                }, RadarHelper.CHECK_TOAST | RadarHelper.CHECK_UPDATEABLE);
            } else {
                RadarDatabase.checkDatabase();
                reloadAfterDataChange();
            }
        }
    }

    void reloadAfterDataChange() {
        // The tracker is cleared of its first fix and resumed, undoing the pause done in
        // changeCountry. The UPDATE_DATA refresh then rebuilds country-dependent lists only if the
        // map country differs from lastCountry.
        if (GPSTracker.instance != null) {
            GPSTracker.instance.clearFirstFix();
            GPSTracker.instance.resumeUpdates();
        }
        refreshSettings(UPDATE_DATA);
        MainActivity.refreshBanner();
    }

    private void flagGpsRefresh() {
        // The flag is only consumed by onFragmentHide.
        gpsRefreshPending = true;
    }

    // -----[ Feature Listener ]--------------------------

    private BroadcastReceiver featureReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // When the fragment is visible, the rebuild happens at once. When hidden, it is
            // deferred to onFragmentShow, overwriting any pending flags with UPDATE_ALL.
            if (isShown()) {
                refreshSettings(UPDATE_ALL);
            } else {
                refreshFlags = UPDATE_ALL;
            }
        }
    };

    @Override
    public void onProUpgradeMessage() {
        super.onProUpgradeMessage();
        Settings2 settings = Settings2.getInstance();
        for(RadarType type : RadarDatabase.radarTypes)
            if( RadarHelper.isLockedFeature(type.typeId))
                settings.filterEnabled[type.typeId] = true;
        settings.filterEnabled[0] = false;
        refreshFlags = UPDATE_ALL;
        flagGpsRefresh();
    }
}

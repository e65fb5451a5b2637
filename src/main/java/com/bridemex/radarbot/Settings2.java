/*
 * Holds the app's settings as public fields in one shared instance, mirrored to the private
 * "settings_radar" SharedPreferences. getInstance creates the instance with the application
 * context on first use, and the constructor loads right away. load wipes the store when its stored
 * version differs from PREFERENCES_VERSION, then reads each field with its default, the per-type
 * radar flags and the per-speed filter maps. save writes every field back and stamps the version.
 * Both end by calling onSettingsChanged. The map country lives in the same store but is read and
 * written through static methods, and it survives a reset.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarType;

/**
 * Singleton to easily exchange application preferences.
 */
public class Settings2 {

    // Version that can be bumped up to force a preferences reset
    private static final int PREFERENCES_VERSION = 4;

    /**
     * Created by getInstance on first call and never replaced afterwards.
     */
    private static Settings2 instance;

    private Context context;

    public static final String defaultCountry = null;

    // representation systems
    public boolean backgroundGps;
    public boolean showMap;
    public int representationSystem;
    public int screenMode;

    public int nightMode;
    public int nightModeColor;
    public boolean showTraffic;
    // alerts
    public boolean radarsMyWay;
    public boolean voiceAlerts;
    public boolean soundAlerts;
    public boolean vibrateAlert;
    public int initialAlertDistance;
    public int permanentAlertDistance;
    public boolean speedAlert;
    public boolean gpsOffAlert;
    public boolean silenceCalls;

    public int speedAlertLimit;
    public boolean fixedSpeedAlert;

    // sound output
    public int soundOutput;

    // overlay
    public boolean showOverlay;

    // radar types filter
    public boolean filterEnabled[] = new boolean[12];

    // speed radar filters, keyed by speed step
    public SparseBooleanArray fixedRadarFilters = new SparseBooleanArray();
    public SparseBooleanArray camouflagedRadarFilters = new SparseBooleanArray();

    // update options
    public boolean countryChangeAuto;
    public boolean updateAuto;

    /**
     * Common distances to set in settings.
     */
    public static int[] initialDistances;
    public static int[] permanentDistances;
    public static int[] speedLimits;

    /**
     * Empty hook called at the end of both load and save.
     */
    public void onSettingsChanged() {};

    // ----------------------------------------------------------------------
    private Settings2(Context context) {

        this.context = context;

        // ensure database is initialized first
        RadarDatabase.getInstance();

        // load reads RadarDatabase.radarTypes and RadarDatabase.speedSteps, which is why the
        // database is set up on the line before.
        load();
    }

    public static Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2(RadarApp.getAppContext());
        }
        return instance;
    }

    // ----------------------------------------------------------------------
    // preferences loading / saving
    // ----------------------------------------------------------------------

    private SparseBooleanArray loadFilters(SharedPreferences prefs, String key, SparseBooleanArray defaultFilters) {
        // Parses the string written by saveFilters, for example "50,1;80,0" into 50 -> true and 80
        // -> false. Each entry's speed is everything before the last two characters (the comma and
        // the flag), and the flag is the last character, where only '1' means true. Without a
        // stored string the default is returned, which load passes as null.
        String filtersString = prefs.getString(key, null);
        SparseBooleanArray filters = null;
        if (filtersString != null) {
            String[] entries = filtersString.split(";");
            filters = new SparseBooleanArray(entries.length);
            for (String entry : entries) {
                int speed = Integer.valueOf(entry.substring(0, entry.length() - 2));
                char value = entry.charAt(entry.length() - 1);
                filters.put(speed, value == '1');
            }
        }

        return (filters != null) ? filters : defaultFilters;
    }

    /**
     * Writes "speed,flag" pairs joined by ';' in key order. Two entries, 50 on and 80 off, give
     * "50,1;80,0", the format loadFilters expects.
     */
    private void saveFilters(SharedPreferences.Editor ed, String key, SparseBooleanArray filters) {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<filters.size(); i++) {
            int speed = filters.keyAt(i);
            boolean val = filters.valueAt(i);
            if (i != 0) {
                builder.append(';');
            }
            builder.append(speed).append(',').append(val ? '1' : '0');
        }
        ed.putString(key, builder.toString());
    }

    /**
     * A stored -1 counts as unset. With default 0, a stored 3 gives 3 while a stored -1 or a
     * missing key gives 0.
     */
    private int getIntSetting(SharedPreferences prefs, String key, int defValue) {
        int val = prefs.getInt(key, defValue);
        if (val != -1) return val;
        // Preference has stored -1 value, use the default
        return defValue;
    }

    public synchronized void load() {
        SharedPreferences prefs = getPreferences(context);
        int prefVersion = prefs.getInt("AppSettingsVersionKey", -1);
        // A missing key reads as -1, which never equals PREFERENCES_VERSION, so a first run also
        // resets. The version is written after the reset because the reset clears this same store.
        if (prefVersion != PREFERENCES_VERSION) {
            resetPreferences(false /*do not reload*/);
            prefs.edit().putInt("AppSettingsVersionKey", PREFERENCES_VERSION).apply();
        }

        // representation systems
        backgroundGps = prefs.getBoolean("m_bBackgroundGPS", true);
        showMap = prefs.getBoolean("m_bShowMap", true);
        representationSystem = getIntSetting(prefs, "m_iRepresentationSystem", 0);
        screenMode = getIntSetting(prefs, "m_iScreenMode", 0);
        nightMode = prefs.getInt("m_iNightMode", 0);
        // alerts
        radarsMyWay = prefs.getBoolean("m_bRadarsMyWay", true);
        voiceAlerts = prefs.getBoolean("m_bAvisosVoz", true);
        soundAlerts = prefs.getBoolean("m_bAvisosSonoros", true);
        vibrateAlert = prefs.getBoolean("m_bAvisoVibrador", false);
        initialAlertDistance = getIntSetting(prefs, "m_iDistAvisoInicial", 0);
        permanentAlertDistance = getIntSetting(prefs, "m_iDistAvisoPermanente", 0);
        speedAlert = prefs.getBoolean("m_bAvisoSpeed", false);
        silenceCalls = prefs.getBoolean("m_bSilenciarLlamada", true /* default = true */);
        gpsOffAlert = prefs.getBoolean("m_bAvisoGPS_Off", true);
        speedAlertLimit = getIntSetting(prefs, "m_iVelocidadAviso", 0);
        fixedSpeedAlert = prefs.getBoolean("m_bAvisoVelocidadFija", false);

        // radar types filter
        for (RadarType type: RadarDatabase.radarTypes) {
            // Types for which isFeatureEnabled returns true default to off, and all other types
            // default to on. filterEnabled has 12 slots indexed by typeId, so each typeId must be
            // below 12.
            boolean defaultEnabled = RadarHelper.isFeatureEnabled(type.typeId) ? false : true;
            filterEnabled[type.typeId] = prefs.getBoolean(getKey(type), defaultEnabled);
        }
        // Forced after the loop, so a stored flag for type 0 is overridden.
        filterEnabled[0] = false; // radar type 0 is always off

        fixedRadarFilters = loadFilters(prefs, "m_bFiltersRadarFijo", null);
        camouflagedRadarFilters = loadFilters(prefs, "m_bFiltersRadarCamuflado", null);
        // If either map is missing, initFilters rebuilds both, which discards the one that did
        // load.
        if (fixedRadarFilters == null || camouflagedRadarFilters == null) {
            // One not found => init both
            initFilters();
        }

        // sound output
        soundOutput = prefs.getInt("m_iSoundOutput", 0);

        // overlay
        showOverlay = prefs.getBoolean("m_bShowOverlay", false);

        // night mode
        nightMode = prefs.getInt("m_iNightMode", 0);
        nightModeColor = prefs.getInt("m_iNightModeColor", 0);
        showTraffic = prefs.getBoolean("m_bShowTraffic", false);

        // update options
        countryChangeAuto = prefs.getBoolean("m_bCountryChangeAuto", false);
         updateAuto = prefs.getBoolean("m_bUpdateAuto", true);

        Log.d("LOAD", "SETTINGS --------------------------");

        // Listeners see the new values only after every field has been read.
        onSettingsChanged();
    }

    public synchronized void save() {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putBoolean("m_bBackgroundGPS", backgroundGps);
        // The map country is written back from this same store, so it keeps its current value.
        ed.putString("m_sMapCountry", getMapCountry());
        ed.putBoolean("m_bShowMap", showMap);
        ed.putInt("m_iRepresentationSystem", representationSystem);
        ed.putInt("m_iScreenMode", screenMode);
        ed.putInt("m_iNightMode", nightMode);
        // alerts
        ed.putBoolean("m_bRadarsMyWay", radarsMyWay);
        ed.putBoolean("m_bAvisosVoz", voiceAlerts);
        ed.putBoolean("m_bAvisosSonoros", soundAlerts);
        ed.putBoolean("m_bAvisoVibrador", vibrateAlert);
        ed.putInt("m_iDistAvisoInicial", initialAlertDistance);
        ed.putInt("m_iDistAvisoPermanente", permanentAlertDistance);
        ed.putBoolean("m_bAvisoSpeed", speedAlert);
        ed.putBoolean("m_bSilenciarLlamada", silenceCalls);
        ed.putBoolean("m_bAvisoGPS_Off", gpsOffAlert);
        ed.putInt("m_iVelocidadAviso", speedAlertLimit);
        ed.putBoolean("m_bAvisoVelocidadFija", fixedSpeedAlert);

        // radar types filter
        for (int i=0; i<RadarDatabase.radarTypes.size(); i++) {
            RadarType type = RadarDatabase.radarTypes.get(i);
            ed.putBoolean(getKey(type), filterEnabled[type.typeId]);
        }

        // filters
        saveFilters(ed, "m_bFiltersRadarFijo", fixedRadarFilters);
        saveFilters(ed, "m_bFiltersRadarCamuflado", camouflagedRadarFilters);

        // sound output
        ed.putInt("m_iSoundOutput", soundOutput);

        // overlay
        ed.putBoolean("m_bShowOverlay", showOverlay);

        // night mode
        ed.putInt("m_iNightMode", nightMode);
        ed.putInt("m_iNightModeColor", nightModeColor);
        ed.putBoolean("m_bShowTraffic", showTraffic);

        // update options
        ed.putBoolean("m_bCountryChangeAuto", countryChangeAuto);
        ed.putBoolean("m_bUpdateAuto", updateAuto);

        // The version is stamped on each save, so the next load does not treat the data as stale.
        ed.putInt("AppSettingsVersionKey", PREFERENCES_VERSION);
        ed.apply();

        Log.d("SAVE", "SETTINGS --------------------------");

        onSettingsChanged();
    }

    public void resetAll() {
        resetPreferences(true);
    }

    // Reset preferences, keeping the map country and PRO status
    public void resetPreferences(boolean reload) {
        // The country is read before the clear, so it can be written back once the store is empty.
        String countryCode = getMapCountry();

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isProEnabled = defaultPrefs.getBoolean("PRO_UPGRADE_PREF_KEY", false);
        // Both the private store and the default preferences are cleared. Only the pro flag in the
        // default preferences and the map country are carried across.
        getPreferences(context).edit().clear().apply();
        // Public prefs must be reset but PRO status conserved
        defaultPrefs.edit().clear().putBoolean("PRO_UPGRADE_PREF_KEY", isProEnabled).apply();

        // Restore map country from previous version
        setMapCountry(countryCode);

        // load calls this with reload false, because load is already reading the values and
        // calling it again would repeat the read.
        if (reload) load();
    }

    private void initFilters() {
        fixedRadarFilters = new SparseBooleanArray();
        camouflagedRadarFilters = new SparseBooleanArray();
        // by default, fixed radar filters are on and camouflaged ones off for every speed step
        for (int s=0; s<RadarDatabase.speedSteps.length; s++) {
            // Each speed step from RadarDatabase gets an entry in both maps, so a lookup by step
            // finds a value after initialization.
            int step = RadarDatabase.speedSteps[s];
            fixedRadarFilters.put(step, true);
            camouflagedRadarFilters.put(step, false);
        }
    }

    // ----------------------------------------------------------------------
    // helpers
    // ----------------------------------------------------------------------

    String getKey(RadarType type) {
        // The stored flag is keyed by typeName and not by typeId, so renaming a type orphans its
        // saved flag.
        return "KEY_" + type.typeName;
    }

    public static String getMapCountry() {
        SharedPreferences prefs = getPreferences(RadarApp.getAppContext());
        return prefs.getString("m_sMapCountry", defaultCountry);
    }

    public static void setMapCountry(String countryCode) {
        SharedPreferences prefs = getPreferences(RadarApp.getAppContext());
        prefs.edit().putString("m_sMapCountry", countryCode).apply();
    }

    public int getScreenMode() {
        return screenMode;
    }

    /**
     * speedAlertLimit is an index into speedLimits and not a speed. Index 2, for example, returns
     * speedLimits[2].
     */
    public int getSpeedLimit() {
        return speedLimits[speedAlertLimit];
    }

    static public SharedPreferences getPreferences(Context context) {
            // Both the instance fields and the static map country accessors use this one file
            // name.
            return context.getSharedPreferences("settings_radar", Context.MODE_PRIVATE);
    }
}

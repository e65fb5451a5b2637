/*
 * Builds a settings screen of on/off switches, one per speed step, for either camouflaged (type 1)
 * or fixed (type 2) speed cameras. Each switch is bound to the matching SparseBooleanArray in the
 * Settings2 singleton, and its key is a type prefix followed by the speed. A click parses the
 * speed back from the key, writes the switch state into the map and saves settings at once. When
 * the fragment is hidden after any change, it clears GPSTracker's firstFix flag.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;

import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarType;

public class SpeedCameraSettingsFragment extends BasePreferenceFragment
{
    /**
     * Selects the map and key prefix; only 1 and 2 are handled, and any other value leaves both
     * null.
     */
    private int alertType;
    private String keyPrefix;
    /**
     * Points at the map inside Settings2 itself, so writes here change the shared settings.
     */
    private SparseBooleanArray enabledMap;
    private boolean changed;

    public static SpeedCameraSettingsFragment newInstance(int type)
    {
        SpeedCameraSettingsFragment f = new SpeedCameraSettingsFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.radar_settings, rootKey);
        alertType = getArguments().getInt("type");
        switch(alertType)
        {
            case 1:
                enabledMap = Settings2.getInstance().camouflagedRadarFilters;
                keyPrefix = "key_chk_speed_camuflados_";
                break;
            case 2:
                enabledMap = Settings2.getInstance().fixedRadarFilters;
                keyPrefix = "key_chk_speed_fijos_";
                break;
        }

        PreferenceScreen screen = (PreferenceScreen)findPreference("key_preference_screen");

        // Themed context so the switches created in code get the switch preference style.
        Context ctx = new ContextThemeWrapper(getContext(),R.style.Preference_SwitchPreferenceCompat);

        RadarType type = RadarDatabase.getInstance().getRadarType(alertType);

        for (int speed : RadarDatabase.speedSteps)
        {
            // Step 0 is titled as variable speed; the others show the speed with the database's
            // unit.
            String title = (speed != 0)
                    ? StringUtils.format("%s %s", speed, RadarDatabase.getInstance().getSpeedUnit())
                    : getString(R.string.variable_speed);
            SwitchPreferenceCompat auto = new SwitchPreferenceCompat(ctx);
            // The key encodes the speed, e.g. "key_chk_speed_fijos_80" for 80 on the fixed-camera
            // screen.
            auto.setKey(keyPrefix + speed);
            auto.setIcon(type.getImageResource(speed));
            auto.setTitle(title);
            // Speeds missing from the map start unchecked, because SparseBooleanArray.get defaults
            // to false.
            auto.setChecked(enabledMap.get(speed));
            screen.addPreference(auto);
        }
    }

    @Override
    public void onFragmentHide()
    {
        super.onFragmentHide();
        if (changed)
        {
            if (GPSTracker.instance != null) GPSTracker.instance.firstFix = false;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // Every preference on this screen is expected to be one of the switches added above, so
        // the cast assumes that.
        SwitchPreferenceCompat chk = (SwitchPreferenceCompat)preference;
        String key = chk.getKey();
        // Strips the prefix to get the speed back, e.g. "key_chk_speed_fijos_80" gives 80.
        int speed = Integer.valueOf(key.substring(keyPrefix.length()));
        enabledMap.put(speed,chk.isChecked());
        Settings2.getInstance().save();
        markChanged();
        return super.onPreferenceTreeClick(preference);
    }

    private void markChanged()
    {
        changed = true;
    }
}

/*
 * Hosts the settings screen as a navigation fragment, pushing a new SettingsFragment only when
 * created without saved state.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class SettingsActivity extends NavigationFragment {

    public SettingsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState == null ) {
            pushFragment(new SettingsFragment());
        }
    }
}

package com.bridemex.radarbot;

import android.os.Bundle;

/**
 * Navigation host that starts with the state list.
 */
public class StartFragment extends NavigationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push initial fragment
        if (savedInstanceState == null) {
            // Pushed only on a fresh start, so a recreated host does not add a second state list.
            pushFragment(CameraListFragment.newStateList());
        }
    }
}

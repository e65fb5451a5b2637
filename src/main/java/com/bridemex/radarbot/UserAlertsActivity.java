/*
 * Hosts the user alerts list, pushing UserAlertsFragment only on a fresh creation and not when
 * saved state is restored.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class UserAlertsActivity extends NavigationFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null){
			pushFragment(new UserAlertsFragment());
		}
	}

}

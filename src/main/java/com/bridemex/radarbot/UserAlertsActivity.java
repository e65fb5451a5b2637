package com.bridemex.radarbot;

import android.os.Bundle;

public class UserAlertsActivity extends NavigationFragment {


	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		if(savedInstanceState == null){
			pushFragment(new UserAlertsFragment());
		}
	}

}
